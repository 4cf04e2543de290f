/*
 * Shows a person's photo as a circle with Glide, using the avatar drawable while loading, on
 * error, or when there is no image URL. The name is set as the content description.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import io.navus.timm2021.R;

/** A person's round photo, or the avatar placeholder when there is none. */
public class AvatarView extends AppCompatImageView {

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String name, String image) {
        setContentDescription(name);
        if (TextUtils.isEmpty(image)) {
            // Clearing any pending Glide request first stops an earlier load from replacing the
            // placeholder on a reused view.
            Glide.with(this).clear(this);
            setImageResource(R.drawable.ic_speaker_avatar);
            return;
        }
        Glide.with(this).load(image)
                .placeholder(R.drawable.ic_speaker_avatar)
                .error(R.drawable.ic_speaker_avatar)
                .circleCrop()
                .into(this);
    }
}
