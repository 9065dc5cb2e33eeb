/*
 * Checks the app's custom views and its Glide setting. AspectRatioImageView is measured with
 * attributes from an attribute set. MaxTextureSizeLinearLayout is drawn on software and hardware
 * canvases to see what it records in the static TextureLimits. DetachingRecyclerView is attached
 * and removed to see its adapter dropped. Glide's decode format is read by reflection.
 */
package com.bribera.topringtonenokiajadul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's custom views and its Glide option. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A null fit or ratio leaves that attribute out. Any ratio is tied to the view whose id is
	 * android content. The drawable is 100 by 50, a 2:1 ratio.
	 */
	private AspectRatioImageView imageView(final String fit, final String widthRatio, final boolean withDrawable) {
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		if (fit != null) {
			attrs.addAttribute(R.attr.fit, fit);
		}
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParentId, "@android:id/content");
		}
		final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		if (withDrawable) {
			final GradientDrawable drawable = new GradientDrawable();
			drawable.setSize(100, 50);
			view.setImageDrawable(drawable);
		}
		return view;
	}

	private static int[] measure(final View view, final int widthSpec, final int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	private static int exactly(final int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawable() {
		// fitWidth: the height follows the drawable's 2:1 ratio
		final int[] fitWidth = measure(imageView("fitWidth", null, true), exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// Width 300 over the drawable's 100 gives a scale of 3, so the height is 50 × 3 = 150,
		// within the 1000 limit.
		assertEquals(300, fitWidth[0]);
		assertEquals(150, fitWidth[1]);
		// both: the smaller scale wins, min(280 / 100, 400 / 50) = 2.8
		final int[] both = measure(imageView("fitWidth|fitHeight", null, true), exactly(280), exactly(400));
		assertEquals(280, both[0]);
		assertEquals(140, both[1]);
		// no drawable: a plain measure
		final int[] plain = measure(imageView("fitWidth|fitHeight", null, false), exactly(300), exactly(200));
		// Without a drawable there is no ratio, and the exact specs are taken as they are.
		assertEquals(300, plain[0]);
		assertEquals(200, plain[1]);
	}

	@Test
	public void aRatioParentCapsTheSpace() {
		final FrameLayout parent = new FrameLayout(activity);
		// The parent carries the id named by ratioParentId, and its 400 width is what the ratio
		// scales.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		final AspectRatioImageView view = imageView("fitWidth", "0.5", true);
		parent.addView(view);
		// the width is capped at 400 x 0.5 = 200, so the height is 100
		assertEquals(100, measure(view, exactly(300), exactly(1000))[1]);
	}

	/** A canvas that says that it is hardware accelerated. */
	private static final class HardwareCanvas extends Canvas {
		/**
		 * The width limit the canvas reports. The height limit is half of it, so the test can tell
		 * the two apart.
		 */
		private final int max;

		HardwareCanvas(final int max) {
			super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
			this.max = max;
		}

		@Override
		public boolean isHardwareAccelerated() {
			return true;
		}

		@Override
		public int getMaximumBitmapWidth() {
			return max;
		}

		@Override
		public int getMaximumBitmapHeight() {
			return max / 2;
		}
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsTheLimitsOnce() {
		// The limits are static, so they are reset to tell whether this test recorded them.
		TextureLimits.maxWidth = 0;
		TextureLimits.maxHeight = 0;
		final MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(activity, null);
		// A software canvas records nothing, yet the layout still stops drawing afterward.
		software.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureLimits.maxWidth);
		assertTrue(software.willNotDraw());

		final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		// A new layout draws until it has seen a canvas.
		assertTrue(!layout.willNotDraw());
		layout.draw(new HardwareCanvas(4096));
		assertEquals(4096, TextureLimits.maxWidth);
		// 4096 halved by HardwareCanvas gives 2048.
		assertEquals(2048, TextureLimits.maxHeight);
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		final DetachingRecyclerView view = new DetachingRecyclerView(activity);
		view.setLayoutManager(new LinearLayoutManager(activity));
		view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		final FrameLayout root = new FrameLayout(activity);
		// The root must be in the window so that removing the view detaches it.
		activity.setContentView(root);
		root.addView(view);
		assertNotNull(view.getAdapter());
		root.removeView(view);
		// Removing the view from an attached parent clears its adapter.
		assertNull(view.getAdapter());
	}

	@Test
	public void glideTakesTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
		// decodeFormat is private, so it is read by reflection from the instance that Glide.get
		// builds with the manifest's module.
		final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(activity)));
	}
}
