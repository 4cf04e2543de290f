package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.navus.timm2021.R;

/**
 * A dialog fragment bound to its layout. Dependencies come in on attach; the views are bound when
 * created, then the presenter is attached and the subclass is told the view is ready.
 */
public abstract class BaseFragment<B extends ViewDataBinding> extends DialogFragment {
    protected B binding;
    protected View rootLayout;

    protected abstract int getLayoutResId();

    protected abstract void injectDependencies(@NonNull Context context);

    protected abstract void bindViews();

    protected abstract void attachPresenter();

    protected abstract void onViewReady();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        injectDependencies(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, getLayoutResId(), container, false);
        rootLayout = binding.getRoot();
        bindViews();
        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachPresenter();
        onViewReady();
    }

    /**
     * The layout refreshes only while loading; pulling does nothing.
     */
    protected void setupRefresh(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
    }

    protected void setTitle(String title) {
        TextView titleView = rootLayout == null ? null : rootLayout.findViewById(R.id.title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Subclasses load what the screen shows here.
     */
    protected void loadContent() {
    }
}
