/*
 * Optional callbacks for view state, granted permissions and location changes, each doing nothing
 * unless overridden.
 */
package a3;

import android.view.View;

public interface LifecycleListener {

    default void onViewStateChanged(View view, boolean touched, boolean selected) {
    }

    default void onPermissionsGranted() {
    }

    default void onLocationChanged() {
    }
}
