/*
 * Shows the notifications the user has received. The injected NotificationPresenter loads the list
 * in onCreate, on every pull-to-refresh and on every NotificationEvent from the EventBus, and
 * reports back through showNotifications and setLoading. A tap passes the notification to
 * IntentRouter, whose result Intent is started on the main thread. Pausing the screen clears all
 * of the app's status bar notifications and the stored notification set, and onDestroy detaches
 * the presenter.
 */
package com.cymevo.ui.activities.notificationActivity;

import listeners.NotificationListView;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.MyApplication;
import com.cymevo.models.ServerNotification;

import app.events.EventBus;
import app.events.EventSubscriber;

import notifications.NotificationPresenter;
import notifications.NotificationView;

import app.notification.NotificationEvent;

import app.base.BaseActivity;

import io.navus.timm2021.R;

import java.util.HashSet;
import java.util.List;

import modules.NotificationPresenterModule;

import adapters.NotificationsAdapter;

import app.banner.IntentRouter;

import bindings.ActivityNotificationBinding;

/**
 * Activity which shows the list of notifications
 * the user has received
 */

public class NotificationActivity extends BaseActivity<ActivityNotificationBinding>
      implements NotificationView, SwipeRefreshLayout.OnRefreshListener, NotificationListView {

   /**
    * The three fields are package-private so the generated injector can assign them during
    * initViews.
    */
   EventBus eventBus;
   NotificationPresenter presenter;
   IntentRouter notificationHandler;

   @Override
   protected int getLayoutId() {
      return R.layout.activity_notification;
   }

   @Override
   protected boolean shouldHideNavigation() {
      return false;
   }

   @Override
   protected void initViews() {
      getAppComponent().notificationComponentFactory()
            .create(new NotificationPresenterModule(this))
            .inject(this);
   }

   @Override
   public void onRefresh() {
      presenter.loadNotifications();
   }

   @Override
   public void onNotificationClick(ServerNotification notification) {
      // The Intent arrives asynchronously, so it is moved to the main thread before startActivity;
      // a routing error is only logged, and no screen opens.
      notificationHandler.routeNotification(notification, this)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::startActivity, MyApplication::logException);
   }

   @Override
   public void showNotifications(List<ServerNotification> notifications) {
      // Every call rebuilds the adapter and layout manager, replacing the whole previous list.
      binding.listLayout.recyclerView.setHasFixedSize(false);
      NotificationsAdapter adapter = new NotificationsAdapter(notifications, this, prefs);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      binding.listLayout.recyclerView.setLayoutManager(layoutManager);
      binding.listLayout.recyclerView.setItemAnimator(new DefaultItemAnimator());
      binding.listLayout.recyclerView.setAdapter(adapter);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      binding.listLayout.swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimaryDark, R.color.colorPrimaryMedium);
      binding.listLayout.swipeRefresh.setOnRefreshListener(this);
      presenter.loadNotifications();
      // The extra is passed as-is and is null when the launching intent lacks it.
      presenter.showMessage(getIntent().getStringExtra("message_text"));
      // The subscription lives until unsubscribeAll in onDestroy. The event handler reloads the
      // whole list.
      eventBus.subscribe(NotificationEvent.class, new EventSubscriber<NotificationEvent>() {
         @Override
         public void onEvent(NotificationEvent event) {
            presenter.loadNotifications();
         }
      });
   }

   @Override
   protected void onDestroy() {
      NotificationPresenter presenter = this.presenter;
      if (presenter != null) {
         presenter.detachView();
      }
      eventBus.unsubscribeAll();
      super.onDestroy();
   }

   @Override
   protected void onAfterBindings() {
   }

   @Override
   public void onPause() {
      // Removes every status bar notification posted by this app, and the stored notification set
      // is replaced by an empty one at the same time.
      androidx.core.app.NotificationManagerCompat.from(this).cancelAll();
      prefs.setNotificationSet(new HashSet<>());
      super.onPause();
   }

   @Override
   public void setLoading(Boolean loading) {
      // The Boolean is unboxed here, so a null value would throw.
      binding.listLayout.swipeRefresh.setRefreshing(loading);
   }

   /**
    * Delegates entirely to the base class.
    */
   @Override
   public void onClick(View view) {
      super.onClick(view);
   }

}
