/*
 * Shows a result screen with a title, a message and a status icon taken from intent extras, and
 * routes the user onward when they confirm. The title bar uses "c_viewTitle" or a default string.
 * The body uses "c_ttl", "c_txt" and "c_icn", and binding happens in updateServiceData through
 * initView. confirmClicked picks the next screen from the current account: finishing when a forced
 * password or verification is pending, otherwise the onboarding or root tile screen.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.widget.IconTextView;

public class ConfirmationActivity extends DrawerActivity {

    /**
     * Icon names accepted in the "c_icn" extra; any other value leaves the icon view unchanged.
     */
    public static final String MAIL = "mail";
    public static final String WARNING = "warning";
    public static final String CHECKMARK_B = "checkmark-b";
    public static final String PAPERPLANE = "paperplane";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_confirmation);
        String title = getIntent().getStringExtra("c_viewTitle");
        if (title == null) {
            title = getString(R.string.confirmation_label);
        }
        setTitle(title);
        drawerViewModel.setShowDrawer(false);
    }

    /**
     * no servicecall required
     *
     * @param sld just passes through the sld
     */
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
        // Only binds while drawer is null, so repeated service data updates do not rebind the
        // texts.
        if (drawer == null) {
            super.initView(view);

            String title = getIntent().getStringExtra("c_ttl");
            String text = getIntent().getStringExtra("c_txt");
            String icon = getIntent().getStringExtra("c_icn");

            final TextView titleTV = findViewById(R.id.textview_confirmation_title);
            final TextView textTV = findViewById(R.id.textview_confirmation_text);
            final IconTextView iconTV = findViewById(R.id.icon_confirmation_status);

            if (titleTV != null) {
                // A missing or empty title hides the title view instead of leaving a blank line.
                if (title != null && !title.isEmpty()) {
                    titleTV.setText(title);
                } else {
                    titleTV.setVisibility(View.GONE);
                }
            }
            if (text != null) {
                textTV.setText(text);
            }
            if (iconTV != null && icon != null) {
                switch (icon) {
                    case PAPERPLANE:
                    case MAIL:
                    case CHECKMARK_B:
                        iconTV.setIcon(icon);
                        break;
                    // Only the warning icon is recolored, using the error color; the other three
                    // keep the view's default color.
                    case WARNING:
                        iconTV.setTextColor(ContextCompat.getColor(this, R.color.color_error));
                        iconTV.setIcon(icon);
                        break;
                }
            }
        }
    }

    /**
     * Invoked onClick via the app's xml.
     *
     * @param view not needed data.
     */
    public void confirmClicked(View view) {

        if (ESQAccountManager.getInstance().getCurrentAccount() != null) {
            // A pending forced password or verification means an earlier screen is waiting, so
            // this screen just closes and returns to it.
            if (ESQAccountManager.getInstance().getCurrentAccount().getForcedPassword() || ESQAccountManager.getInstance().getCurrentAccount().getVerification()) {
                finish();
            } else {
                // A resource flag picks the target when the account is complete: back to
                // onboarding when it is set, forward to the root tile screen otherwise.
                if (getResources().getBoolean(R.bool.useMicrosoftLogin)) {
                    startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(getIntent().getData()));
                } else {
                    startActivityForwardAnimation(IntentUtils.getRootTileActivityIntent(getIntent().getData()));
                }
            }
        } else {
            // Without a current account the user is sent back to onboarding, passing along the
            // intent's data URI.
            startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(getIntent().getData()));
        }
    }
}
