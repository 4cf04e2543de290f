/*
 * Loads each chat picture through the app's Glide requests, cropped to a circle with the speaker
 * avatar as placeholder; the payload is ignored.
 */
package app.banner;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import io.navus.timm2021.R;

/**
 * Loads the chat list's pictures.
 */
public class ImageLoader implements com.stfalcon.chatkit.commons.ImageLoader {

    @Override
    public void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload) {
        GlideAccessor.glideFor(imageView.getContext())
                .load(url)
                .placeholder(R.drawable.ic_speaker_avatar)
                .circleCrop()
                .into(imageView);
    }
}
