/*
 * Turns an integer result extra into a message screen with one or two buttons and reports the
 * user's choice back to the caller through the activity result. Content is set in onCreate and the
 * views are filled in initView once service data arrives. Every way out, the two buttons and back,
 * goes through finishWith, so the caller always receives a result code.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * The result of an activation code (extra "extra_activation_result"): 0 the activation failed,
 * 1 the account is activated, 2 and 3 a code was requested after the e-mail address or the phone
 * number was verified. On a failure the primary button answers RESULT_OK (request a new code)
 * and the second one RESULT_CANCELED; every other result answers RESULT_OK.
 */
public class FscErrorActivity extends DrawerActivity {

    /**
     * Values of the activation result extra; a missing extra reads as RESULT_ERROR.
     */
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_MAIL = 2;
    public static final int RESULT_SMS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_message);
        setTitle(R.string.input_label);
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
            int result = getIntent().getIntExtra("extra_activation_result", RESULT_ERROR);
            IconTextView icon = findViewById(R.id.icon_message);
            TextView text = findViewById(R.id.textview_message_text);
            Button primary = findViewById(R.id.btn_message_primary);
            Button secondary = findViewById(R.id.btn_message_secondary);
            // The default branch covers RESULT_ERROR and any value outside 0 to 3; only it renames
            // the primary button and shows the second one.
            switch (result) {
                case RESULT_SUCCESS:
                    text.setText(R.string.fsc_result_success);
                    break;
                case RESULT_MAIL:
                    text.setText(R.string.fsc_result_mail);
                    break;
                case RESULT_SMS:
                    text.setText(R.string.fsc_result_sms);
                    break;
                default:
                    text.setText(R.string.fsc_result_error);
                    primary.setText(R.string.fsc_result_request);
                    secondary.setVisibility(View.VISIBLE);
                    break;
            }
            // The icon depends only on an exact RESULT_ERROR; every other value gets the
            // checkmark.
            if (result == RESULT_ERROR) {
                icon.setTextColor(ContextCompat.getColor(this, R.color.color_error));
                icon.setIcon(ConfirmationActivity.WARNING);
            } else {
                icon.setIcon(ConfirmationActivity.CHECKMARK_B);
            }
            primary.setOnClickListener(v -> finishWith(Activity.RESULT_OK));
            // The secondary listener is bound for every result, but the button is visible only in
            // the failure case.
            secondary.setOnClickListener(v -> finishWith(Activity.RESULT_CANCELED));
        }
    }

    /**
     * Back reports RESULT_CANCELED, the same as the second button.
     */
    @Override
    public void onBackPressed() {
        finishWith(Activity.RESULT_CANCELED);
    }

    /**
     * The result is set before finish so it is the one delivered to the caller.
     */
    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
