/*
 * A bottom navigation bar that listens to its own item selections and turns each one into a screen
 * change. A selection first stores the item id in the app's preference store. It then either hands
 * the chat item to the activity's navigation helper or starts one of four activity classes,
 * bringing an existing instance to the front. setBadge reads the stored notification set and shows
 * or clears a count on the more item.
 */
package com.cymevo.ui.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.cymevo.MyApplication;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.materialsActivity.MaterialsActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivity;
import com.cymevo.ui.activities.programActivity.ProgramActivity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import app.banner.PreferenceStore;
import app.base.BaseActivity;
import io.navus.timm2021.R;

/**
 * The tabs of a conference: home, programme, materials, chat and more. Each tab is its own
 * screen, opened with back leading to the home tab.
 */
public class MBottomNavigationView extends BottomNavigationView implements NavigationBarView.OnItemSelectedListener {

    public MBottomNavigationView(Context context) {
        super(context);
        // Both constructors register the view as its own listener, so a bar inflated from a layout
        // and one built in code navigate the same way.
        setOnItemSelectedListener(this);
    }

    public MBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(this);
    }

    private PreferenceStore prefs() {
        // The cast requires the application object to be MyApplication; each call fetches the
        // store afresh rather than caching it.
        return ((MyApplication) getContext().getApplicationContext()).getPreferenceStore();
    }

    /**
     * The number of unread notifications, on the more tab.
     */
    public void setBadge() {
        int unread = prefs().getNotificationSet().size();
        // A size of 0 removes the badge entirely rather than showing a zero.
        if (unread == 0) {
            removeBadge(R.id.navigation_more);
        } else {
            BadgeDrawable badge = getOrCreateBadge(R.id.navigation_more);
            badge.setNumber(unread);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The view's context must be the hosting Activity itself for this cast to succeed.
        Activity activity = (Activity) getContext();
        // The id is stored before the branch, so the chat item is recorded too, even though it
        // opens no activity here.
        prefs().setNavigationId(item.getItemId());
        int id = item.getItemId();
        // Chat is delegated to the navigation helper, which requires the host to be a
        // BaseActivity.
        if (id == R.id.navigation_chat) {
            ((BaseActivity<?>) activity).navigationHelper.openChat(activity);
            return true;
        }
        // Any id other than program, materials or more, the home item included, falls through to
        // HomeActivity.
        Class<?> target = id == R.id.navigation_program ? ProgramActivity.class
                : id == R.id.navigation_materials ? MaterialsActivity.class
                : id == R.id.navigation_more ? MoreActivity.class : HomeActivity.class;
        // Reselecting the tab of the current screen starts nothing but still reports the item as
        // handled.
        if (target.isInstance(activity)) return true;
        // REORDER_TO_FRONT moves an already running instance of the target to the top of the task
        // instead of stacking a new copy.
        activity.startActivity(new Intent(activity, target)
                .putExtra("back_disabled", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }
}
