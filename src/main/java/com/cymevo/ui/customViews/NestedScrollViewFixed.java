package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import app.contract.HostActivity;

public class NestedScrollViewFixed extends NestedScrollView {

    public NestedScrollViewFixed(Context context) {
        super(context);
    }

    public NestedScrollViewFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The host's app bar is enabled while the content is scrolled away from its top.
     */
    public void setAnimationListener(HostActivity host) {
        setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                host.setContentEnabled(canScrollVertically(-1)));
    }
}
