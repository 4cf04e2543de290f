/*
 * A Chip made checkable in its constructor; the one-argument constructor delegates with null
 * attributes, so both paths set it.
 */
package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.chip.Chip;

/** A chip that can be checked. */
public class MChip extends Chip {

    public MChip(Context context) {
        this(context, null);
    }

    public MChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCheckable(true);
    }
}
