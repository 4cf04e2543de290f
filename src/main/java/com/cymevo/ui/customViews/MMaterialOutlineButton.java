/*
 * A MaterialButton that passes the outlined-button theme attribute as its default style, so both
 * constructors give the outlined look unless the layout sets another style.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/** A MaterialButton in the outlined style. */
public class MMaterialOutlineButton extends MaterialButton {

    public MMaterialOutlineButton(Context context) {
        this(context, null);
    }

    public MMaterialOutlineButton(Context context, AttributeSet attrs) {
        super(context, attrs, com.google.android.material.R.attr.materialButtonOutlinedStyle);
    }
}
