/*
 * A TextInputLayout subclass whose constructors only forward to the parent, adding no behaviour of
 * its own.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

public class MTextInputLayout extends TextInputLayout {

    public MTextInputLayout(Context context) {
        super(context);
    }

    public MTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
