package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** Binding of layout/base_layout.xml, as the data-binding compiler generates it. */
public class BaseLayoutBinding extends ViewDataBinding {
    private BaseLayoutBinding(View root) {
        super(root);
    }

    public static BaseLayoutBinding bind(View root) {
        return new BaseLayoutBinding(root);
    }
}
