/*
 * Builds the choice screen from three boolean extras, each showing or hiding one method button,
 * and finishes with the picked method as the activity result. The buttons are wired in initView
 * once service data arrives; back ends the screen with RESULT_CANCELED and no data.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.onboarding.VerificationMethodsResponse.VerificationMethod;
import com.zenrivo.easysquare.database.ServiceListData;

/**
 * Lets the user choose how an activation code is requested: one button for each method that the
 * server offers ("extra_verimeth_sms/mail/letter"). The choice goes back as "fsc_verimeth_result".
 */
public class RequestFSCVerificationMethodActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_verimeth);
        setTitle(R.string.request_label);
        drawerViewModel.setShowDrawer(false);
    }

    @Override
    protected void updateServiceData(ServiceListData sld) {
        super.updateServiceData(sld);
        initView(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(View view) {
        if (drawer == null) {
            super.initView(view);
            // Each call pairs a button, the extra that unlocks it and the method it returns.
            initMethodButton(R.id.btn_verimeth_sms, "extra_verimeth_sms", VerificationMethod.VERIFY_METHOD_SMS);
            initMethodButton(R.id.btn_verimeth_mail, "extra_verimeth_mail", VerificationMethod.VERIFY_METHOD_MAIL);
            initMethodButton(R.id.btn_verimeth_letter, "extra_verimeth_letter", VerificationMethod.VERIFY_METHOD_LETTER);
        }
    }

    private void initMethodButton(int buttonId, String extra, VerificationMethod method) {
        View button = findViewById(buttonId);
        // A missing extra counts as false, so a method the caller did not offer stays hidden.
        button.setVisibility(getIntent().getBooleanExtra(extra, false) ? View.VISIBLE : View.GONE);
        // Every click finishes immediately with RESULT_OK and a fresh intent holding just the
        // chosen method.
        button.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra(InputFSCActivity.FSC_VERIFY_METHODS_RESULT, method);
            setResult(Activity.RESULT_OK, result);
            finish();
        });
    }

    /**
     * Back is mapped to RESULT_CANCELED explicitly before finishing.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
