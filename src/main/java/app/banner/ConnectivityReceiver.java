/*
 * Forwards network connectivity changes to one listener through a single shared receiver.
 * getInstance creates the receiver once and swaps in the listener. register and unregister attach
 * it to a Context. onReceive passes the current state on only when it differs from the last one
 * seen, and the listener and last state are static, so all callers share them.
 */
package app.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cymevo.MyApplication;

public class ConnectivityReceiver extends BroadcastReceiver {
   private static ConnectivityListener listener;
   private static ConnectivityReceiver instance;
   private static Boolean lastState;

   // Resets the last known state so the next broadcast is always delivered.
   public static ConnectivityReceiver getInstance(ConnectivityListener listener) {
      lastState = null;
      synchronized (ConnectivityReceiver.class) {
         if (instance == null) {
            instance = new ConnectivityReceiver();
         }

         ConnectivityReceiver.listener = listener;
         return instance;
      }
   }

   public void register(Context context) {
      // Registration belongs to this Context, so unregister must be called on the same one.
      context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
   }

   public void unregister(Context context) {
      try {
         context.unregisterReceiver(this);
      } catch (Exception e) {
         // Unregistering a receiver that is not registered throws, and the exception is logged
         // instead of propagated.
         MyApplication.logException(e);
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      final Boolean currentState = MyApplication.isConnected(context);

      // Repeated broadcasts with an unchanged state are ignored.
      if (lastState == null) {
         lastState = currentState;
      } else if (currentState.equals(lastState)) {
         return;
      }

      lastState = currentState;

      listener.onConnectivityChanged(currentState);
   }

   public interface ConnectivityListener {
      void onConnectivityChanged(Boolean connected);
   }

}
