package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MBottomNavigationView extends BottomNavigationView {

    public MBottomNavigationView(Context context) {
        super(context);
    }

    public MBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
