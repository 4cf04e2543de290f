/*
 * A plain subclass of MaterialAutoCompleteTextView whose two constructors pass straight to the
 * parent, adding no behaviour of its own.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

public class MAutoComplete extends MaterialAutoCompleteTextView {

    public MAutoComplete(Context context) {
        super(context);
    }

    public MAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
