/*
 * Keeps at most one app dialog open through a static AlertDialog shared by all instances and
 * activities. Every show method first dismisses the current dialog and then stores the new one. A
 * static flag marks whether that dialog waits for an action's answer.
 * dismissShowDialogWithSpecialClosing uses the flag to close only such dialogs when the answer
 * comes, leaving other dialogs open. Instances carry only a Context for the instance-method
 * variants.
 */
package com.zenrivo.easysquare.usecases.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.Confirmation;

import timber.log.Timber;

/**
 * Shows the app's dialogs. One dialog is shown at a time; a new one replaces the one still open.
 */
public class DialogManager {

    /**
     * Still set after the dialog has closed itself through a button or a cancel, which is why
     * dismissShowDialog checks isShowing.
     */
    private static AlertDialog showDialog;
    /**
     * The dialog shown is one that waits for the server's answer to an action.
     */
    private static boolean showDialogWaitsForAction;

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
        // Returns before dismissing anything, so a dialog that is already open stays open when the
        // activity is finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            Timber.w("No dialog on a finishing activity: %s", message);
            return;
        }
        // This call also clears the waiting flag, so callers that need the flag set it after this
        // call.
        dismissShowDialog();
        // The dialog is not cancelable, so back and outside taps don't close it; only a button
        // does. A missing listener is replaced by one that dismisses the dialog.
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
        // Reset even when no dialog was stored.
        showDialogWaitsForAction = false;
    }

    /**
     * Closes the dialog only if it waits for an action's answer, which has now come.
     */
    public static void dismissShowDialogWithSpecialClosing() {
        // Plain messages and confirmations have the flag false, so they stay open here.
        if (showDialogWaitsForAction) {
            dismissShowDialog();
        }
    }

    /**
     * Asks before an action runs: the positive button runs it, the negative one cancels.
     */
    public void showConfirmationDialog(Confirmation confirmation, DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        showConfirmationDialog(context, confirmation, positiveListener, negativeListener);
    }

    public static void showConfirmationDialog(Context context, Confirmation confirmation, DialogInterface.OnClickListener positiveListener,
                                              DialogInterface.OnClickListener negativeListener) {
        showDialog(context, null, context.getString(R.string.dialog_confirmation_text), context.getString(R.string.general_yes),
                context.getString(R.string.general_no), positiveListener, negativeListener);
    }

    /**
     * Waits for the server; the cancel button calls the listener.
     */
    public void showWaitingForServerDialog(DialogInterface.OnClickListener cancelListener) {
        showDialog(context, null, context.getString(R.string.dialog_waiting_for_server), context.getString(R.string.general_cancel),
                null, cancelListener, null);
        // Set after showDialog, because the dismissShowDialog call inside showDialog resets the
        // flag to false.
        showDialogWaitsForAction = true;
    }

    public static void showWaitingForServerDialog(Activity activity) {
        // The current dialog is dismissed even when the activity is finishing and nothing new will
        // be shown.
        dismissShowDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // This dialog has no buttons and is not cancelable, so only dismissShowDialog or
        // dismissShowDialogWithSpecialClosing closes it.
        showDialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.dialog_waiting_for_server))
                .setCancelable(false)
                .show();
        showDialogWaitsForAction = true;
    }

    /**
     * Shown while an action is sent and the form loads again; closed when the answer came.
     */
    public static void showLoadFormAndExecuteActionsDialog(Context context, boolean cancelable, Action action) {
        dismissShowDialog();
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // The title is empty when the action or its title is missing.
        String title = action != null && action.getTitle() != null ? action.getTitle() : "";
        // When cancelable is true the user can close the dialog with back. The reference stays
        // stored until the next dismissShowDialog clears it.
        showDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(context.getString(R.string.dialog_waiting_for_server))
                .setCancelable(cancelable)
                .show();
        showDialogWaitsForAction = true;
    }
}
