/*
 * Activities built on this base share logging on create and destroy, an orientation lock chosen
 * from a resource flag, and a fallback locale when the device language is not allowed. They also
 * share a secure-window toggle on focus changes and a record of granted permissions kept in a
 * ViewModel. At the task root, back must be pressed twice within two seconds to leave.
 */
package com.zenrivo.easysquare;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.zenrivo.easysquare.controller.signaturefieldcontroller.SignatureActivity;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.util.Locale;

/**
 * Base Activity that is used to share function which should be available for every Activity
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shared account manager singleton, exposed to all subclasses.
     */
    public ESQAccountManager accountManager = ESQAccountManager.getInstance();
    //back button press count
    private int backPressCount = 0;
    //time stamp to check last press time interval
    private long timeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Portrait mode only is set for current display, the activity gets displayed in portrait mode
        EsqLog.logActivity("start");
        //No Animations
        this.overridePendingTransition(0, 0);
        //Ensure Portrait Mode for devices already fixed in Portrait
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // portrait_only true forces portrait; otherwise landscape is forced, except for
            // SignatureActivity, which keeps its own orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //Ensure Landscape Mode on bigger Devices
        else if (!(this instanceof SignatureActivity))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EsqLog.logActivity("finish");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume; with allowedLanguages {"de"}, a device in "en" is switched to
        // "de". Locale.setDefault changes the process-wide default, so the next check passes.
        if (!isDeviceLanguageSupported()) {
            String languageToLoad = BuildConfig.allowedLanguages[0];
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus gain or loss is passed on so Utils can set or clear the secure flag.
        Utils.enableAndDisableSecureFlag(hasFocus, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing is recorded.
        if (grantResults.length == 0)
            return;

        // The ViewModel is scoped to this activity, so other code fetching PermissionsViewModel
        // for it sees the same granted set.
        PermissionsViewModel model = ViewModelProviders.of(this).get(PermissionsViewModel.class);
        // permissions and grantResults are parallel arrays; only granted entries are added, and
        // denied ones are never removed.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                model.addGrantedPermissions(permissions[i]);
        }
    }

    private boolean isDeviceLanguageSupported() {
        // Exact, case-sensitive match of the default locale's language code against each allowed
        // entry.
        String deviceLanguage = Locale.getDefault().getLanguage();
        for(int i=0; i<BuildConfig.allowedLanguages.length;i++) {
            if(BuildConfig.allowedLanguages[i].equals(deviceLanguage))
                return true;
        }
        return false;
    }

    public void showBasicDialog(DialogInterface.OnClickListener listener, int message) {
        DialogManager.showBasicDialog(this, listener, message);
    }

    public void showBasicDialog(DialogInterface.OnClickListener listener, String message) {
        DialogManager.showBasicDialog(this, listener, message);
    }


    protected void exitAppTask() {
        backPressCount++;
        long curTime = System.currentTimeMillis();
        // Trace: timeStamp starts at 0, so the first press resets the count to 1, shows the toast
        // and stores the time. A second press 1500 ms later reaches 2 and falls to default, which
        // exits. A second press after 2500 ms resets to 1 and toasts again.
        if (curTime - timeStamp > 2000) {
            backPressCount = 1;
        }
        switch (backPressCount) {
            case 0:
                break;
            case 1:
                timeStamp = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.general_closeapp), Toast.LENGTH_SHORT).show();
                break;
            default:
                // Calls the parent's back handling directly, so this class's onBackPressed
                // override is not re-entered.
                super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the root of the task needs the double press; any other activity goes back normally.
        if (this.isTaskRoot()) {
            exitAppTask();
        } else {
            super.onBackPressed();
        }
    }
}
