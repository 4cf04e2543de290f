/*
 * A MaterialButton subclass whose constructors only forward to the parent, adding no behaviour of
 * its own.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

public class MMaterialButton extends MaterialButton {

    public MMaterialButton(Context context) {
        super(context);
    }

    public MMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
