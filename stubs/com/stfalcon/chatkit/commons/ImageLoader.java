/*
 * Stand-in for ChatKit (com.github.stfalcon:chatkit is not served): how dialog photos are loaded.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
