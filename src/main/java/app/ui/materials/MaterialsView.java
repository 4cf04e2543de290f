/*
 * Callbacks the materials presenter drives: loading state, clearing tabs, adding tabs with an
 * optional today index, the final count and the end of loading, and suggestion cursors.
 */
package app.ui.materials;

import android.database.Cursor;
import android.view.View;

import com.cymevo.models.FragmentWithDate;

import base.BaseView;

public interface MaterialsView extends BaseView {
    void addTab(FragmentWithDate fragmentWithDate, Integer todayIndex);

    void onTabsLoaded();

    void clearTabs();

    void showSuggestions(Cursor cursor);

    @Override
    void onClick(View view);

    void setLoading(boolean loading);

    void setTabCount(int count);
}
