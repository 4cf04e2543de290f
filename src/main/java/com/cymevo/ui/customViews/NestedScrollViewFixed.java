package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class NestedScrollViewFixed extends NestedScrollView {

    public NestedScrollViewFixed(Context context) {
        super(context);
    }

    public NestedScrollViewFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
