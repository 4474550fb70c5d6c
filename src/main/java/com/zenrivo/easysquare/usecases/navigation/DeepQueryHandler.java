/*
 * Resolves a deep-query link. onResume checks for a signed-in account and a data URI, and signs in
 * the demo account first when the link asks for it. handleUri then sends the link's application
 * and q parameters to the deep-query endpoint. A non-empty server answer is turned by ESQLinkUtil
 * into a navigation intent and started, while users without an account and without a demo request
 * are sent to onboarding instead.
 */
package com.zenrivo.easysquare.usecases.navigation;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This DeepQuery handler activity takes the data uri of its intent
 * and sends its query to the server to retrieve
 * a DeepLinkURI String of this format:
 * serviceGroup/XUClass/Box/Form
 * which is then used to navigate.
 */
public class DeepQueryHandler extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if user is logged in
        final Uri uri = getIntent().getData();

        // The demo branch runs only when the URI exists and its demologin parameter reads as true
        // (for example demologin=1 or demologin=true; "false" and "0" read as false), so handleUri
        // never gets a null URI from here.
        if (ESQAccountManager.getInstance().getCurrentAccount() == null || uri == null) {
            // log in right now

            if (uri == null || !uri.getBooleanQueryParameter("demologin", false)) {
                // GOTO to login screen
                startActivity(IntentUtils.getOnBoardingActivityIntent(null));
                finish();

            } else {
                // use demo account
                Resources resources = getResources();
                // The demo credentials come from string resources; on success the original URI is
                // handled, and on failure the root tile screen opens with no data.
                ESQAccountManager.getInstance().authenticateUser(
                        resources.getString(R.string.demoUser),
                        resources.getString(R.string.demoPassword),
                        new ESQCallback<AuthenticationResponse>() {
                            @Override
                            public void onResponse(AuthenticationResponse response) {
                                handleUri(uri);
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                startActivity(IntentUtils.getRootTileActivityIntent(null));
                            }
                        });
            }

        } else {
            // handle the data uri
            handleUri(uri);
        }

        // Finishing is requested right after the sign-in or query has been started; their answers
        // arrive later through the callbacks.
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Utils.enableAndDisableSecureFlag(hasFocus, this);

    }

    private void handleUri(final Uri uri) {
        handleUri(uri.toString());
    }

    private void handleUri(final String targetUri) {
        Uri uri = ESQLinkUtil.getUri(targetUri, null);

        // The parser reads the deeplink, then deepjump, then q parameter, and missing parts print
        // as "null": q=grp/cls/box/form gives "grp/cls/box/form", and no parameter gives
        // "null/null/null/null".
        final String path = DeepLinkURIParser.withUri(uri).toString();
        EsqLog.logPerformDeepTransition(ESQLinkUtil.LinkEntryType.deepquery.name(), path);
        //noinspection ConstantConditions
        EasySquareCall call = new EasySquareCallBuilder()
                .paramApplication(uri.getQueryParameter("application"))
                .paramQ(uri.getQueryParameter("q"))
                .build();
        RestClient.getInstance().getApi()
                .getDeepQuery(APIConstants.currentEasysquareServerUrl() + APIConstants.ENDPOINT_DEEPQUERY, call.getParameters(), call.headerFields())
                .enqueue(new Callback<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        String endPointURI = response.body();

                        // A null body (for example an error status) or an empty string starts
                        // nothing and skips this finish call.
                        if (endPointURI != null && !endPointURI.isEmpty()) {
                            // The launching intent's "fsc_xcs" extra, null if absent, is passed
                            // along with the server's answer.
                            Intent navigationIntent = ESQLinkUtil.getNavigationIntent(endPointURI, getIntent().getStringExtra("fsc_xcs"));

                            if (navigationIntent != null) {
                                startActivity(navigationIntent);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // The failure log passes the same path as both the requested and the
                        // reached target.
                        EsqLog.logPerformDeepTransition(ESQLinkUtil.LinkEntryType.deepquery.name(), path, path);
                        finish();
                    }
                });
    }
}
