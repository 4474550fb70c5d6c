/*
 * Provides a developer settings screen where the server base URL and a cache switch are edited,
 * stored account/URL entries are listed, and local data is cleared. The activity hosts a Compose
 * tree: DeveloperScreen adds the top bar and a snackbar host, and DeveloperScreenContent writes
 * edits straight into presenter fields while keeping a copy in remembered state. Leaving the
 * screen, by the Close button or by system back, goes through onBackPressed, which applies a
 * changed base URL before returning to onboarding. Clearing everything takes two steps: a button
 * sets shouldDeleteAll, which shows a confirmation dialog; its OK empties Room tables on a
 * background thread and then logs the user out.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.MVPBaseActivity
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.database.data.BaseUrlAccountData
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase
import com.zenrivo.easysquare.ui.theme.CheckboxWithText
import com.zenrivo.easysquare.ui.theme.ESQTopAppBar
import com.zenrivo.easysquare.ui.theme.EasySquareComposeTheme
import com.zenrivo.easysquare.ui.theme.EsqColors
import com.zenrivo.easysquare.ui.theme.TextInputOutlinedWithHelper
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity
import com.zenrivo.easysquare.user.ESQAccountManager
import com.zenrivo.easysquare.util.FileUtils
import com.zenrivo.easysquare.util.esqlog.EsqLog
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Acts as its own view for the presenter that createPresenter builds. The presenter is read with
 * !! throughout, so it must exist by the time onCreate composes the screen.
 */
class DeveloperModeActivity : MVPBaseActivity<DeveloperModeView, DeveloperModePresenter>(),
    DeveloperModeView {

    /**
     * Passes this activity and its presenter into the Compose tree; the presenter's nullability is
     * only resolved inside the composables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EasySquareComposeTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
                    DeveloperScreen(this, this.presenter)
                }
            }
        }
    }

    /**
     * Runs on every resume, so the title is set again and the file paths are logged again each
     * time the screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        setTitle(R.string.onboarding_title_debug)
        FileUtils.logFilesPathRecursive(applicationContext)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The URL field below sets baseUrlChanged on each edit. When it is set, the current
        // account is logged out first, then the new URL is saved and brand parameters are
        // requested.
        if (presenter!!.baseUrlChanged){
            logoutCurrentUser()
            presenter!!.saveBaseUrl()
            presenter!!.getBrandParameters()
        }
        // OnBoardingActivity is started after super.onBackPressed whether or not the URL changed.
        startActivity(Intent(this, OnBoardingActivity::class.java))
    }

    /**
     * Skips the logout when no account is current, so repeated calls are harmless. DeleteIfWanted
     * also calls this after it empties the tables.
     */
    fun logoutCurrentUser(){
        if (ESQAccountManager.getInstance().currentAccount!=null)
            ESQAccountManager.getInstance().logoutCurrentAccount()
    }
    /**
     * The cast assumes the app's Application class is EasysquareApplication; any other class
     * throws ClassCastException here.
     */
    override fun createPresenter(): DeveloperModePresenter {
        val application = application as EasysquareApplication
        return DeveloperModePresenter(application)
    }

}

/**
 * Wraps the content in a Scaffold whose top bar has an empty navigation icon and no actions. It
 * also places the snackbar host that UrlAccountList uses for its restore message.
 */
@Composable
fun DeveloperScreen(activity: DeveloperModeActivity, presenter: DeveloperModePresenter?) {
    val snackbarHostState = remember { SnackbarHostState() }
    Scaffold(topBar = {
        ESQTopAppBar(titleString = stringResource(R.string.header_title_developer_mode),
                navigationIcon = {},
                actions = {})
    },
            backgroundColor = colorResource(id = R.color.colorBackgroundDefault)) {
        // The Box stacks the snackbar host over the content at the bottom centre, so a snackbar
        // overlays the list instead of pushing it.
        Box(
                modifier = Modifier
                        .fillMaxSize(),
                contentAlignment = Alignment.TopStart) {
            DeveloperScreenContent(activity, presenter, snackbarHostState)
            SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Holds screen-local Compose state seeded from the presenter. Each control updates both the
 * presenter and its local copy, so the UI recomposes with the new value.
 */
@Composable
fun DeveloperScreenContent(activity: DeveloperModeActivity, presenter: DeveloperModePresenter?, snackbarHostState: SnackbarHostState) {
    val context = LocalContext.current
    // remember seeds baseUrl from the presenter only on first composition; later presenter changes
    // made outside this field do not show here.
    var baseUrl by remember { mutableStateOf(presenter!!.baseUrl) }
    var useCache by remember { mutableStateOf(presenter!!.isCacheActive) }
    // Flags the confirmation dialog; DeleteIfWanted's onFinished resets it.
    var shouldDeleteAll by remember { mutableStateOf(value = false) }
    Column(
            modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 5.dp, top = 20.dp, end = 5.dp)
    ) {
        Text(
                text = stringResource(R.string.debug_subtitle),
                style = MaterialTheme.typography.h5
        )
        // Every keystroke marks the URL as changed, even if the text ends up as it was. For
        // example, typing one character and deleting it still triggers the logout and save on
        // back.
        TextInputOutlinedWithHelper(editString = baseUrl,
                onEditStringChanged = {
                    presenter!!.baseUrl = it
                    presenter.baseUrlChanged = true
                    baseUrl = it
                },
                hintString = stringResource(R.string.debug_subtitle),
                helperString = APIConstants.EASYSQUARE_SERVER_URL)
        Text(
                text = stringResource(R.string.debug_subtitle_cache),
                style = MaterialTheme.typography.h5,
                modifier = Modifier.padding(top = 8.dp)
        )
        // Calls setCacheState on every toggle, so the presenter gets the new value at once rather
        // than when the screen is left.
        CheckboxWithText(text = stringResource(R.string.debug_label_usecache),
                checked = useCache,
                onCheckedChanged = {
                    useCache = it
                    presenter!!.setCacheState(it)
                })
        // Takes the same path as the system back key, so a changed base URL is applied here too.
        Button(
                onClick = { activity.onBackPressed() },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(id = R.string.debug_closedialog))
        }
        Button(
                onClick = { shouldDeleteAll = true },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(id = R.string.debug_deleteall))
        }
        // The toast reports success if either the current account's queues or the stored queue
        // archive lost something. With no current account, removedTokens is false and only the
        // archive result counts; the result of clearApiCache never affects the message.
        Button(
                onClick = {
                    val removedTokens = ESQAccountManager.getInstance().currentAccount?.clearQueuesForCurrentServices() ?: false
                    ESQAccountManager.getInstance().clearApiCache()
                    val removedCache = FileUtils.clearQueueArchiveForAllUsers(context)
                    showRequestQueueClearToast(removedTokens || removedCache)
                },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(id = R.string.debug_label_delete_token_and_cache))
        }
        // Opens DeveloperLogsActivity using the composable's context.
        Button(
                onClick = {
                    val intent = Intent(context, DeveloperLogsActivity::class.java)
                    context.startActivity(intent)
                },
                modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = stringResource(id = R.string.debug_label_logs))
        }
        Text(
                text = "Account", // TODO: externalize strings
                style = MaterialTheme.typography.h5,
                modifier = Modifier.padding(top = 16.dp)
        )
        // The presenter is dereferenced with !! here.
        UrlAccountList(presenter!!, snackbarHostState)
        // The dialog is composed only while the flag is set, so it leaves composition once
        // onFinished clears the flag.
        if (shouldDeleteAll) {
            DeleteIfWanted(activity, onFinished = { shouldDeleteAll = false })
        }
    }
}

/**
 * Renders the stored base-URL accounts as swipe-to-delete rows. It hands each row to
 * UrlAccountItems and uses the snackbar for the restore action.
 */
@Composable
fun UrlAccountList(presenter: DeveloperModePresenter, snackbarHostState: SnackbarHostState) {
    val coroutineScope = rememberCoroutineScope()
    // The presenter's own state list, filled by its background read.
    val baseUrlAccounts = presenter.getBaseUrlAccounts()
    // Set on removal and cleared once the snackbar resolves.
    val removedItem = Ref.ObjectRef<BaseUrlAccountData?>()
    val undoString = stringResource(R.string.debug_entry_deleted)
    val restoreString = stringResource(R.string.debug_entry_restore)
    LazyColumn(
            modifier = Modifier.fillMaxHeight()
    ) {
        // A row swiped away can be restored from the snackbar; its arrow logs in with it.
        val itemContent = UrlAccountItems(baseUrlAccounts, removedItem, baseUrlAccounts, presenter,
                coroutineScope, snackbarHostState, undoString, restoreString)
        // Rows are keyed by their data's hashCode, so Compose keeps each row's remembered swipe
        // state with its entry when other entries are removed.
        items(baseUrlAccounts.size, key = { baseUrlAccounts[it].hashCode() }) { index ->
            itemContent.invoke(this, index)
        }
    }
}

/**
 * Shows the username above the base URL, with an arrow button that passes the item to
 * onLoginClicked.
 */
@Composable
fun LoginListItemRow(item: BaseUrlAccountData, onLoginClicked: (BaseUrlAccountData) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weights of 0.8 and 0.2 give the text four fifths of the row width and the button the
        // remaining fifth.
        Column(modifier = Modifier.weight(0.8f)) {
            Text(
                    text = item.username,
                    style = MaterialTheme.typography.h6,
                    modifier = Modifier.padding(top = 4.dp, start = 8.dp)
            )
            Text(
                    text = item.baseurl,
                    style = MaterialTheme.typography.body2,
                    modifier = Modifier.padding(top = 4.dp, start = 8.dp, bottom = 4.dp)
            )
        }
        IconButton(
                onClick = { onLoginClicked(item) },
                modifier = Modifier
                        .height(50.dp)
                        .weight(0.2f)
        ) {
            Icon(painter = painterResource(id = R.drawable.ic_arrow_forward_gray_24dp),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp))
        }
    }
}

// TODO refactor
private fun showRequestQueueClearToast(queueArchiveCleared: Boolean) {
    // Reads the message through the application context, so no activity or composable has to be in
    // scope. A true argument picks the cleared text; false picks the already-empty text.
    val context = EasysquareApplication.getInstance().applicationContext
    val resources = context.resources
    val toastString = when (queueArchiveCleared) {
        true -> resources.getString(R.string.debug_toast_request_queue_cleared)
        false -> resources.getString(R.string.debug_toast_request_queue_already_empty)
    }
    showToastWithText(toastString)
}

/**
 * Used by the delete-all dialog: it gets true after the tables are emptied and false when the
 * dialog is cancelled.
 */
private fun showCacheClearToast(cacheCleared: Boolean) {
    val context = EasysquareApplication.getInstance().applicationContext
    val resources = context.resources
    val toastString = when (cacheCleared) {
        true -> resources.getString(R.string.debug_cache_cleared)
        false -> resources.getString(R.string.debug_cache_not_cleared)
    }
    showToastWithText(toastString)
}

// TODO refactor
@SuppressLint("ShowToast")
private fun showToastWithText(
        text: String,
        context: Context = EasysquareApplication.getInstance().applicationContext
) {
    // The default context is the application context, so the toast can be shown from callbacks
    // that run after the screen has gone.
    Toast
            .makeText(context, text, Toast.LENGTH_SHORT)
            .show()
}

/**
 * On OK, the start is logged and the disk and memory caches are cleared on the calling thread.
 * Table deletion is then scheduled, and the dialog closes at once through onFinished; the logout
 * and the success toast come later, after the background work ends. On Cancel, the not-cleared
 * toast is shown and the dialog closes.
 */
@Composable
fun DeleteIfWanted(activity: DeveloperModeActivity, onFinished: () -> Unit) {
    // Each confirmation creates its own single-thread executor for the table deletes.
    ReallyDeleteAllDialog(onDeleteAll = {
        EsqLog.logClearCache("start", activity)
        ESQAccountManager.getInstance().clearDiskAndMemoryCache()
        val db = AppDatabase.getInstance(activity) as AppDatabase
        // Room refuses the main thread, so the tables are emptied on a background thread.
        Executors.newSingleThreadExecutor().execute {
            // The tables are emptied one after another on that thread. The end log, the logout and
            // the toast run only after all five deleteAll calls return; if one throws, none of the
            // steps after it run.
            db.formDataDao().deleteAll()
            db.boxListDataDao().deleteAll()
            db.serviceListDataDao().deleteAll()
            db.notificationsDao().deleteAll()
            db.recentSortCriteriaDao().deleteAll()
            EsqLog.logClearCache("end", activity)
            // Toast needs a thread with a Looper, so the logout and the toast are posted back to
            // the main thread.
            activity.runOnUiThread {
                activity.logoutCurrentUser()
                showCacheClearToast(true)
            }
        }
        onFinished()
    },
            onCancel = {
                showCacheClearToast(false)
                onFinished()
            })
}

/**
 * onDismissRequest does nothing, so tapping outside the dialog or pressing back leaves it open.
 * Only OK or Cancel closes it, through the callers' onFinished.
 */
@Composable
fun ReallyDeleteAllDialog(onDeleteAll: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
            onDismissRequest = ReallyDeleteAllDialogNoOp,
            confirmButton = {
                TextButton(onClick = ReallyDeleteAllDialogConfirm(onDeleteAll)) {
                    Text("OK")
                }
            },
            modifier = Modifier.padding(16.dp),
            dismissButton = {
                TextButton(onClick = ReallyDeleteAllDialogDismiss(onCancel)) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            text = {
                Text("Really delete all from Easysquare App?")
            },
            backgroundColor = EsqColors.background,
            contentColor = EsqColors.alertRed
    )
}
