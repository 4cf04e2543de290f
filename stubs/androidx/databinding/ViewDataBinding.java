/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime is not served):
 * the base of the binding classes, with only the members the app calls.
 */
package androidx.databinding;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    @Override
    public View getRoot() {
        return mRoot;
    }

    /**
     * The owner whose lifecycle bound observables would follow; the app binds none.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    }
}
