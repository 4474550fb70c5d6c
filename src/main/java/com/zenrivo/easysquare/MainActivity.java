/*
 * Base activity for the app's screens, tying the Android lifecycle to a MainViewModel scoped to
 * the activity. onCreate stores the launching intent's data URI and the account manager. Each
 * onResume applies a fallback locale, registers a connectivity receiver and starts location
 * updates, and onPause undoes this by clearing the entry URI, unregistering and stopping location.
 * The receiver keeps the last connectivity value in the view model and posts an EventBus event
 * only when it flips. Back presses either follow a backjump URL taken from the entry URI or, at
 * the task root, need a second press within 2000 ms to close.
 */
package com.zenrivo.easysquare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ConnectivityUtil;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.EsqLocationManager;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.viewmodel.MainViewModel;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class MainActivity extends AppCompatActivity {

    /**
     * Presses of back at the task root in the current window, reset to 1 by exitAppTask when more
     * than 2000 ms have passed since timeStamp.
     */
    private int backPressCount = 0;

    /**
     * Time in milliseconds of the press that opened the current window; it starts at 0, so the
     * first press always counts as a new window.
     */
    private long timeStamp;

    protected Snackbar snackbar;

    /**
     * Registered only between onResume and onPause, so connectivity changes while paused are not
     * seen until the next broadcast after resuming.
     */
    BroadcastReceiver broadcastReceiver = new NetworkChangeReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The previous value must be read before it is overwritten, or no change could be
            // detected; e.g. true then false calls connectionChanged, while a repeated broadcast
            // with the same state does nothing.
            boolean oldConnectivity = mainViewModel.hasConnectivity();
            mainViewModel.setHasConnectivity(ConnectivityUtil.isConnectedToNetwork(context));
            if (mainViewModel.hasConnectivity() != oldConnectivity) {
                connectionChanged();
            }
        }
    };
    public MainViewModel mainViewModel;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EsqLog.logActivity("finish");
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EsqLog.logActivity("start");

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must run before onResume, because onResume, onPause, the receiver and the back handling
        // all dereference mainViewModel; the model is kept across configuration changes.
        mainViewModel = ViewModelProviders.of(MainActivity.this).get(MainViewModel.class);
        // Cleared again in onPause, so after a pause and resume the backjump path in onBackPressed
        // is never taken and plain back is used.
        mainViewModel.setEntryUri(getIntent().getData());
        mainViewModel.setAccountManager(ESQAccountManager.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        initDeviceLanguage();

        addReceiver();

        mainViewModel.setNavigating(false);

        //init the location listener
        EsqLocationManager.shared.startLocationIfAllowed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mainViewModel.setEntryUri(null);

        // Pairs with addReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        removeReceiver();

        EsqLocationManager.shared.stopLocation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Utils.enableAndDisableSecureFlag(hasFocus, this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result arrives when the permission request is cancelled, and there is then
        // nothing to record.
        if (grantResults.length == 0) {
            return;
        }

        final PermissionsViewModel model = ViewModelProviders.of(MainActivity.this).get(PermissionsViewModel.class);
        // Walks permissions and grantResults with one index, so both arrays are expected to have
        // the same length.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                model.addGrantedPermissions(permissions[i]);
            } else {
                model.addDeniedPermission(permissions[i]);
            }
        }
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token, and so no keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void connectionChanged() {
        // Both constructor arguments receive the current connectivity value read after the
        // receiver updated it.
        EventBus.getDefault().post(new NetworkChangeReceiver.NetworkChangeEvent(mainViewModel.hasConnectivity(), mainViewModel.hasConnectivity()));
    }

    private void addReceiver() {
        if (broadcastReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // A second, app-specific action also triggers onReceive, which re-reads the network
            // state itself.
            filter.addAction("promos.easysquare.CONNECTION_CHANGE");
            registerReceiver(broadcastReceiver, filter);
        }
    }

    private void removeReceiver() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Unlike the receiver, this only refreshes the stored flag and never calls connectionChanged,
     * so no event is posted.
     */
    protected void checkConnectivity(View view) {
        mainViewModel.setHasConnectivity(ConnectivityUtil.isConnectedToNetwork(MainActivity.this));
    }

    private void initDeviceLanguage() {
        boolean isLanguageSupported = isDeviceLanguageSupported();

        // Locale.setDefault makes later resumes find the fallback language supported, so this
        // block runs only while the device language is outside the allowed list.
        if (!isLanguageSupported) {
            // The first allowed language is the fallback; e.g. with allowedLanguages {"de", "en"}
            // and a device set to "fr", the resources switch to "de".
            String defaultLanguage = BuildConfig.allowedLanguages[0];
            Locale locale = new Locale(defaultLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private boolean isDeviceLanguageSupported() {
        // Locale.getLanguage returns a lowercase ISO code, and the match below is exact and
        // case-sensitive.
        String language = Locale.getDefault().getLanguage();

        for (int i = 0; i < BuildConfig.allowedLanguages.length; i++) {
            if(BuildConfig.allowedLanguages[i].equals(language)) {
                return true;
            }
        }

        return false;
    }

    public void showBasicDialog(DialogInterface.OnClickListener subscriber, int resourceTextId) {
        DialogManager.showBasicDialog(this, subscriber, resourceTextId);
    }

    public void showBasicDialog(DialogInterface.OnClickListener subscriber, String message) {
        DialogManager.showBasicDialog(this, subscriber, message);
    }

    public void startActivityForwardAnimation(final Intent intent) {
        startActivity(intent);
        // overridePendingTransition has to follow startActivity to apply to that transition.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void startActivityBackAnimation(final Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void startActivityWithoutAnimation(final Intent intent) {
        startActivity(intent);
        // Passing 0 for both animations disables the transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
            // If the Activity is the task root there is only one activity, so on back pressed we should finish it
            if (isTaskRoot()) {
                exitAppTask();
            } else {
                // A backjump happens only if an entry URI is present, carries the backjump
                // parameter and yields a non-null URL; every other case falls back to normal back
                // with a slide to the right. On the backjump path this activity is not finished.
                if (mainViewModel.getEntryUri() != null) {
                    if (ESQLinkUtil.hasEntryUriBackjumpParameter(mainViewModel.getEntryUri())) {
                        String backjumpUri = ESQLinkUtil.getBackJumpUrlString(mainViewModel.getEntryUri());
                        if (backjumpUri != null) {
                            startActivity(ESQLinkUtil.getNavigationIntent(backjumpUri, null));
                        } else {
                            super.onBackPressed();
                            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                        }
                    } else {
                        super.onBackPressed();
                        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    }
                } else {
                    super.onBackPressed();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
    }

    /**
     * Trace: press at t=0 sets count to 1, stamps the time and shows a toast; a press at t=1500
     * makes count 2 and closes through the default back handling; a press at t=3000 instead resets
     * count to 1 and shows the toast again.
     */
    protected void exitAppTask() {
        this.backPressCount++;
        if (System.currentTimeMillis() - timeStamp > 2000) {
            this.backPressCount = 1;
        }
        switch (this.backPressCount) {
            case 0:
                break;
            case 1:
                this.timeStamp = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.general_closeapp), Toast.LENGTH_SHORT).show();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }
}
