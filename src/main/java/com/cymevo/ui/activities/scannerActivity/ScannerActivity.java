/*
 * Returns a typed code to the caller as the "badge" extra. The title comes from a "title" extra
 * when given.
 */
package com.cymevo.ui.activities.scannerActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.base.BaseActivity;
import databinding.ActivityScannerBinding;
import io.navus.timm2021.R;

/**
 * Hands a code back under "badge". The camera is a device: this stand-in for it takes the code
 * typed in.
 */
public class ScannerActivity extends BaseActivity<ActivityScannerBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scanner;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.scan));
        binding.submitButton.setOnClickListener(v -> {
            // A null text counts as empty, and surrounding spaces are trimmed, so a blank entry is
            // ignored and the screen stays open.
            String code = binding.codeInput.getText() == null ? "" : binding.codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) return;
            setResult(RESULT_OK, new Intent().putExtra("badge", code));
            finish();
        });
    }
}
