/*
 * A FloatingActionButton subclass whose two constructors only forward to the parent, so it behaves
 * exactly like the parent.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MFloatingActionButton extends FloatingActionButton {

    public MFloatingActionButton(Context context) {
        super(context);
    }

    public MFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
