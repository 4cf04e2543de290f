/*
 * Supplies an Android Context; ClickListener and HostActivity both extend it.
 */
package app.contract;

import android.content.Context;

public interface ContextProvider {

    Context getContext();
}
