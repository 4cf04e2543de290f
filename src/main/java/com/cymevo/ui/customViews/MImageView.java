package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import io.navus.timm2021.R;

/**
 * An image view that also serves as the timeline toggle of a presentation row.
 */
public class MImageView extends AppCompatImageView {

    public MImageView(Context context) {
        super(context);
    }

    public MImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the favourite icon (a poster tag for posters), in the brand colour while the
     * presentation is in the timeline and grey otherwise.
     */
    public void setFavoritesIcon(boolean added, Boolean poster) {
        setImageResource(Boolean.TRUE.equals(poster) ? R.drawable.ic_poster_tag : R.drawable.ic_favorite);
        setImageTintList(ContextCompat.getColorStateList(getContext(), R.color.favorite_tint));
        setSelected(added);
    }
}
