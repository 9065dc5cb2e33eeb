/*
 * Stand-in for Glide's obfuscated builder (com.bumptech.glide.f_2), which no registry serves under
 * this name: its field g holds the decode format that Glide decodes bitmaps with.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
