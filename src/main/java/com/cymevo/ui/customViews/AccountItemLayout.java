package com.cymevo.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** One entry of the account screen. */
public class AccountItemLayout extends LinearLayout {

    public AccountItemLayout(Context context) {
        super(context);
    }

    public AccountItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the chat entry as unavailable; a tap still reaches the screen's click handler. */
    public void disableChat() {
        setAlpha(0.4f);
    }
}
