/*
 * Stand-in for the data-binding runtime (not served): the mapper the data-binding compiler
 * generates in the app (DataBinderMapperImpl) extends this to make the binding for a layout.
 */
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    /** The binding of layoutId over the inflated view, or null when layoutId has none. */
    public abstract ViewDataBinding getDataBinder(View view, int layoutId);
}
