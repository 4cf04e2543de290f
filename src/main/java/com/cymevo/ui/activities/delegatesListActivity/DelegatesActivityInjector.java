package com.cymevo.ui.activities.delegatesListActivity;

import delegates.DelegatesPresenter;

/**
 * Sets the presenter directly, so that field must stay non-private.
 */
public final class DelegatesActivityInjector implements jc.a_2<DelegatesActivity> {
  public static void injectPresenter(DelegatesActivity instance, DelegatesPresenter presenter) {
    instance.presenter = presenter;
  }
}
