/*
 * Injects SplashActivity's dependencies through Dagger's MembersInjector contract. The instance
 * holds one Provider for each injected field. injectMembers asks each provider for a value and
 * writes it straight into the activity's package-visible field, in the order presenter, dialog
 * factory, notifier. The static inject methods set a single field each and can also be called on
 * their own.
 */
package com.cymevo.ui.activities.splashActivity;

public final class SplashActivityMembersInjector implements dagger.MembersInjector<SplashActivity> {
  public static dagger.MembersInjector<SplashActivity> create(
      javax.inject.Provider<splash.SplashPresenter> presenterProvider,
      javax.inject.Provider<app.banner.PermissionDialogs> permissionDialogFactoryProvider,
      javax.inject.Provider<app.banner.DownloadProgressNotifier> downloadNotifierProvider) {
    // The constructor is private, so this factory method is the only way to build an injector.
    return new SplashActivityMembersInjector(
        presenterProvider, permissionDialogFactoryProvider, downloadNotifierProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // Each call to injectMembers asks every provider again. Whether the activity gets a new object
    // or a shared one depends on how the provider is scoped.
    injectPresenter(instance, presenterProvider.get());
    injectDialogFactory(instance, permissionDialogFactoryProvider.get());
    injectDownloadNotifier(instance, downloadNotifierProvider.get());
  }

  private final javax.inject.Provider<splash.SplashPresenter> presenterProvider;

  private final javax.inject.Provider<app.banner.PermissionDialogs> permissionDialogFactoryProvider;

  private final javax.inject.Provider<app.banner.DownloadProgressNotifier> downloadNotifierProvider;

  private SplashActivityMembersInjector(
      javax.inject.Provider<splash.SplashPresenter> presenterProvider,
      javax.inject.Provider<app.banner.PermissionDialogs> permissionDialogFactoryProvider,
      javax.inject.Provider<app.banner.DownloadProgressNotifier> downloadNotifierProvider) {
    this.presenterProvider = presenterProvider;
    this.permissionDialogFactoryProvider = permissionDialogFactoryProvider;
    this.downloadNotifierProvider = downloadNotifierProvider;
  }

  public static void injectPresenter(SplashActivity instance, splash.SplashPresenter presenter) {
    // This works only because the field is package-private and this class is in the same package
    // as the activity.
    instance.presenter = presenter;
  }

  public static void injectDialogFactory(SplashActivity instance, app.banner.PermissionDialogs permissionDialogFactory) {
    instance.permissionDialogFactory = permissionDialogFactory;
  }

  public static void injectDownloadNotifier(SplashActivity instance, app.banner.DownloadProgressNotifier downloadNotifier) {
    instance.downloadProgressNotifier = downloadNotifier;
  }
}
