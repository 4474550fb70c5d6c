package com.zenrivo.easysquare.usecases.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import timber.log.Timber;

/**
 * Shows the app's dialogs. One dialog is shown at a time; a new one replaces the one still open.
 */
public class DialogManager {

    private static AlertDialog showDialog;

    private final Context context;

    public DialogManager(Context context) {
        this.context = context;
    }

    /**
     * A message with one OK button. A null listener just closes the dialog.
     */
    public static void showBasicDialog(Activity activity, DialogInterface.OnClickListener listener, int resourceTextId) {
        showBasicDialog(activity, listener, activity.getString(resourceTextId));
    }

    public static void showBasicDialog(Activity activity, DialogInterface.OnClickListener listener, String message) {
        showDialog(activity, null, message, activity.getString(android.R.string.ok), null, listener, null);
    }

    /**
     * A null title or negative text leaves that part out. A null listener just closes the dialog.
     */
    public static void showDialog(Context context, String title, String message, String positiveText, String negativeText,
                                  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            Timber.w("No dialog on a finishing activity: %s", message);
            return;
        }
        dismissShowDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener != null ? positiveListener : (dialog, which) -> dialog.dismiss());
        if (title != null) {
            builder.setTitle(title);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener != null ? negativeListener : (dialog, which) -> dialog.dismiss());
        }
        showDialog = builder.show();
    }

    public static void dismissShowDialog() {
        if (showDialog != null) {
            if (showDialog.isShowing()) {
                showDialog.dismiss();
            }
            showDialog = null;
        }
    }
}
