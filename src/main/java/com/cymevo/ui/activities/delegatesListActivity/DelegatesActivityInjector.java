/*
 * Dagger members injector that gives DelegatesActivity its presenter. Every injectMembers call
 * takes a value from the provider and writes it straight into the package-private field.
 */
package com.cymevo.ui.activities.delegatesListActivity;

import delegates.DelegatesPresenter;

public final class DelegatesActivityInjector implements dagger.MembersInjector<DelegatesActivity> {
    private final javax.inject.Provider<DelegatesPresenter> presenterProvider;

    public DelegatesActivityInjector(javax.inject.Provider<DelegatesPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(DelegatesActivity instance) {
        injectPresenter(instance, presenterProvider.get());
    }

  /**
   * Static so the field can be set without a provider. It works only because it sits in the
   * activity's package.
   */
  public static void injectPresenter(DelegatesActivity instance, DelegatesPresenter presenter) {
    instance.presenter = presenter;
  }
}
