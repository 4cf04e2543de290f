/*
 * A ProgressBar subclass whose constructors only forward to the parent, adding nothing.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MProgressBar extends ProgressBar {

    public MProgressBar(Context context) {
        super(context);
    }

    public MProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
