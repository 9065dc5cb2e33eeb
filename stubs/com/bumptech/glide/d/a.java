/*
 * Stand-in for Glide's obfuscated module interface (com.bumptech.glide.d.a), which no registry
 * serves under this name: Glide applies a module to its builder through a(builder).
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
