/*
 * Builds alert dialogs for runtime-permission flows. Each pairs a message with actions that open
 * this app's system settings page, finish the activity, or proceed with or cancel a pending
 * PermissionRequest. The dialogs themselves come from DialogHelper, and this class supplies the
 * button actions. The first two builders cast the Context to an Activity, and the setup dialog
 * does the same when it finishes one.
 */
package app.banner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import permissions.dispatcher.PermissionRequest;

import io.navus.timm2021.R;

public class PermissionDialogs {
   private DialogHelper dialogHelper;

   public PermissionDialogs(DialogHelper dialogHelper) {
      this.dialogHelper = dialogHelper;
   }

   private static void openAppSettings(Activity activity, Context context, DialogInterface dialog, int which) {
      // Opens the system app-details screen for this package, then closes the dialog. The activity
      // supplies only the package name, and the context starts the screen.
      Intent intent = new Intent();
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      Uri uri = Uri.fromParts("package", activity.getPackageName(), (String) null);
      intent.setData(uri);
      context.startActivity(intent);
      dialog.dismiss();
   }

   private static void finishActivity(Activity activity, DialogInterface dialog, int which) {
      // Serves as the second action of the permission dialog, so choosing it closes the screen.
      activity.finish();
   }

   private static void openAppSettingsFromDialog(Activity activity, Context context, DialogInterface dialog, int which) {
      // Same steps as openAppSettings, used by the settings dialog.
      Intent intent = new Intent();
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      Uri uri = Uri.fromParts("package", activity.getPackageName(), (String) null);
      intent.setData(uri);
      context.startActivity(intent);
      dialog.dismiss();
   }

   private static void dismissAndProceed(PermissionRequest dialogCallback, DialogInterface dialog, int which) {
      dialog.dismiss();
      dialogCallback.proceed();
   }

   private static void dismissAndCancel(PermissionRequest dialogCallback, boolean callback, Context context, DialogInterface dialog, int which) {
      dialog.dismiss();
      // The request is cancelled before the optional finish. With callback true, the context must
      // be an Activity.
      dialogCallback.cancel();
      if (callback) {
         ((Activity) context).finish();
      }
   }

   public AlertDialog createPermissionDialog(Context context, String message) {
      final Activity activity = (Activity) context;

      return dialogHelper.
         createMessageDialog(context, message, (dialog, which) ->
         openAppSettings(activity, context, dialog, which),
         (dialog, which) -> finishActivity(activity, dialog, which));
   }

   public AlertDialog createSettingsDialog(Context context, String message) {
      final Activity activity = (Activity) context;
      // Passes no second listener, unlike createPermissionDialog, so no action finishes the
      // activity.
      return dialogHelper.
         createMessageDialog(context, message, (dialog, which) ->
         openAppSettingsFromDialog(activity, context, dialog, which),
         null);
   }

   public AlertDialog createPermissionSetupDialog(Context context, PermissionRequest dialogCallback, String message, boolean callback) {
      return dialogHelper.createDialog(
         context,
         message,
         context.getString(R.string.info),
         R.string.permission_setup,
         R.string.skip,
         (dialog, which) -> dismissAndProceed(dialogCallback, dialog, which),
         (dialog, which) -> dismissAndCancel(dialogCallback, callback, context, dialog, which));
   }
}
