/*
 * A SwitchMaterial subclass whose two constructors only forward to the parent, adding nothing.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class MSwitch extends SwitchMaterial {

    public MSwitch(Context context) {
        super(context);
    }

    public MSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
