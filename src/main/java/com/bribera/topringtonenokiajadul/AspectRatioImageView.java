package com.bribera.topringtonenokiajadul;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size itself to its drawable's aspect ratio and can cap its content area at a
 * scaled size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		// /////////////////////////////////////////////////////////////////////
		// Get the custom attribute values
		// /////////////////////////////////////////////////////////////////////
		final TypedArray imageAttrs = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit set: 0x1 turns on fitWidth and 0x2 turns on fitHeight, so a value of 3 turns
		// on both.
		fitWidth 		= (imageAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
		fitHeight 		= (imageAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
		// A value of -1 means no ancestor is referenced, which turns off the cap in onMeasure.
		// Both ratios default to 1.0.
		ratioParentId 	= imageAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio 		= imageAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio 	= imageAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// Recycle the typed array
		imageAttrs.recycle();
	}

	/** 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		// /////////////////////////////////////////////////////////////////////
		// Get the specs
		// /////////////////////////////////////////////////////////////////////
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int padX = getPaddingLeft() + getPaddingRight();
		final int padY = getPaddingTop() + getPaddingBottom();
		// These hold the content space left after padding. For example, a width of 300 with 10 +
		// 10 padding gives 280. The value is negative when padding exceeds the spec size.
		double hPad = widthSize - padX;
		double vPad = heightSize - padY;

		// /////////////////////////////////////////////////////////////////////
		// If this view has a parent referenced by the identifier
		// specified by the 'ratioParentId' custom attribute, and
		// the width or height ratio differs from 1:1, then
		// limit the width/height to be no bigger than the
		// referenced parent view scaled x the expected ratios
		// /////////////////////////////////////////////////////////////////////
		if ((ratioParentId != -1) && ((this.widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walks up from the direct parent to the first ancestor with the given id. If no
			// ancestor matches, the sizes are left unchanged.
			View view = (View)getParent();
			while (view != null) {
				if (view.getId() == ratioParentId) {
					final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout size is a fixed value and wins over the measured size.
						// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
						// measured size, which may still be 0. For example, a width of 400 with a
						// ratio of 0.5 and padX of 20 gives 180.
						final double fixedWidth = (layoutParams.width > 0 ? 
								layoutParams.width * this.widthRatio - padX : 
								view.getMeasuredWidth() * this.widthRatio - padX);
						final double fixedHeight = (layoutParams.height > 0 ? 
								layoutParams.height * heightRatio - padY : 
								view.getMeasuredHeight() * heightRatio - padY);
						// The cap can only shrink the space, and a cap of zero or less is ignored.
						if ((fixedHeight > 0.0) && (vPad > fixedHeight)) {
							vPad = fixedHeight;
						}
						if ((fixedWidth > 0.0) && (hPad > fixedWidth)) {
							hPad = fixedWidth;
						}
					}
					break;
				}
				view = (View) view.getParent();
			}
		}
		
		// /////////////////////////////////////////////////////////////////////
		// If the specified drawable exists, then check for the two
		// properties 'fitWidth' and 'fitHeight' to see if the image
		// view should be re-sized to wrap the image at its aspect ratio
		// /////////////////////////////////////////////////////////////////////
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			
			if (fitWidth && fitHeight) {
				
				// ---------------------------------------------------------------------------
				// Keeping height:width proportions constant whilst fitting width & height
				// Math.min - to scale to max dimension fitting within the available space
				// ---------------------------------------------------------------------------
				final double imageW = drawable.getIntrinsicWidth();
				final double imageH = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1 and is measured normally.
				if ((imageW > 0.0) && (imageH > 0.0)) {
					// Taking the smaller scale keeps both sides within the space. For example,
					// 280x400 of space with a 100x50 image gives min(2.8, 8.0) = 2.8, so the image
					// becomes 280x140 plus padding.
					final double ratio = Math.min(Math.abs(hPad / imageW), Math.abs(vPad / imageH));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((imageW * ratio) + 0.5) + padX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((imageH * ratio) + 0.5) + padY, MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth) {
				
				// ---------------------------------------------------------------------------
				// Keeping height:width proportions constant whilst fitting width on-screen
				// ---------------------------------------------------------------------------
				final double imageW = drawable.getIntrinsicWidth();
				final double imageH = drawable.getIntrinsicHeight();
				if (imageW > 0.0) {
					// The height follows from the width: 280 * 50 / 100 = 140, plus padY, forced
					// EXACTLY. The width spec passes through unchanged.
					final double ratio = (hPad * imageH) / imageW;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(ratio + 0.5) + padY, MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				
				// ---------------------------------------------------------------------------
				// Keeping height:width proportions constant whilst fitting height on-screen
				// ---------------------------------------------------------------------------
				final double imageW = drawable.getIntrinsicWidth();
				final double imageH = drawable.getIntrinsicHeight();
				if (imageH > 0.0) {
					// This mirrors the fitWidth case: 400 * 100 / 50 = 800, plus padX, forced
					// EXACTLY. The height spec passes through unchanged.
					final double ratio = (vPad * imageW) / imageH;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(ratio + 0.5) + padX, MeasureSpec.EXACTLY),
							heightMeasureSpec
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
