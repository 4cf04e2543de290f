/*
 * Injects SponsorInformationActivity's dependencies through Dagger's MembersInjector contract. It
 * keeps one Provider for each of the presenter, the intent router and the permission dialog
 * factory. injectMembers takes one value from each provider and assigns it to the activity's
 * package-visible field, in that order. The static inject methods each set one field and can be
 * called without an injector instance.
 */
package com.cymevo.ui.activities.sponsorInformationActivity;

public final class SponsorInformationMembersInjector implements dagger.MembersInjector<SponsorInformationActivity> {
  public static dagger.MembersInjector<SponsorInformationActivity> create(
      javax.inject.Provider<sponsorInformation.SponsorInformationPresenter> presenterProvider,
      javax.inject.Provider<app.banner.IntentRouter> locationNavigatorProvider,
      javax.inject.Provider<app.banner.PermissionDialogs> permissionDialogFactoryProvider) {
    // The constructor is private, so this factory is the only way to get an injector.
    return new SponsorInformationMembersInjector(
        presenterProvider, locationNavigatorProvider, permissionDialogFactoryProvider);
  }

  @Override
  public void injectMembers(SponsorInformationActivity instance) {
    // Every call to injectMembers queries each provider again. Whether the result is a new or a
    // shared object depends on the provider's binding.
    injectPresenter(instance, presenterProvider.get());
    injectLocationNavigator(instance, locationNavigatorProvider.get());
    injectPermissionDialogFactory(instance, permissionDialogFactoryProvider.get());
  }

  private final javax.inject.Provider<sponsorInformation.SponsorInformationPresenter> presenterProvider;

  private final javax.inject.Provider<app.banner.IntentRouter> locationNavigatorProvider;

  private final javax.inject.Provider<app.banner.PermissionDialogs> permissionDialogFactoryProvider;

  private SponsorInformationMembersInjector(
      javax.inject.Provider<sponsorInformation.SponsorInformationPresenter> presenterProvider,
      javax.inject.Provider<app.banner.IntentRouter> locationNavigatorProvider,
      javax.inject.Provider<app.banner.PermissionDialogs> permissionDialogFactoryProvider) {
    this.presenterProvider = presenterProvider;
    this.locationNavigatorProvider = locationNavigatorProvider;
    this.permissionDialogFactoryProvider = permissionDialogFactoryProvider;
  }

  public static void injectPresenter(SponsorInformationActivity instance,
      sponsorInformation.SponsorInformationPresenter presenter) {
    // Assigning the field directly works because this class sits in the same package as the
    // activity.
    instance.presenter = presenter;
  }

  public static void injectLocationNavigator(
      SponsorInformationActivity instance, app.banner.IntentRouter locationNavigator) {
    // The field name says location navigator, but the value is the IntentRouter that the activity
    // uses for maps and the login dialog.
    instance.locationNavigator = locationNavigator;
  }

  public static void injectPermissionDialogFactory(
      SponsorInformationActivity instance, app.banner.PermissionDialogs permissionDialogFactory) {
    instance.permissionDialogFactory = permissionDialogFactory;
  }
}
