package com.cymevo.ui.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.color.MaterialColors;

/**
 * A text view that can take the app's brand colour (the theme's colorPrimary), e.g. for links.
 */
public class MTextView extends AppCompatTextView {
    private final ColorStateList defaultColors;

    public MTextView(Context context) {
        this(context, null);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColors = getTextColors();
    }

    /** true shows the text in the brand colour, false in the colours the layout gave it. */
    public void setBrandedColor(boolean branded) {
        if (branded) {
            setTextColor(MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary));
        } else {
            setTextColor(defaultColors);
        }
    }
}
