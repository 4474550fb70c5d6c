/*
 * Shows the app's log entries in a Compose list inside the drawer layout, with the drawer hidden,
 * and puts a share icon in the toolbar that sends the log file content through the system chooser.
 * onCreate builds the Compose content before handing it to the drawer layout. Each later
 * updateServiceData call goes through initView, which sets up the drawer and title only while no
 * drawer exists yet.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import com.zenrivo.easysquare.DrawerActivity
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.database.ServiceListData
import com.zenrivo.easysquare.util.esqlog.EsqLog
import com.zenrivo.easysquare.util.widget.IconTextView
import kotlinx.coroutines.launch

class DeveloperLogsActivity : DrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EsqLog.appInfo(this)

        val composable = ComposeView(this).apply {
            setContent {
                LogsContent()
            }
        }
        initContentCompose(R.layout.activity_drawer_label_compose, composable)

        drawerViewModel.run {
            setShowDrawer(false)
        }
    }

    override fun updateServiceData(sld: ServiceListData?) {
        super.updateServiceData(sld)
        // Runs on every service data update, but the drawer-null guard in initView means the setup
        // and title happen just once.
        initView(null)
        // Hidden once service data arrives, because the log list itself does not wait on any
        // loading.
        progressBar?.visibility = View.GONE
    }

    override fun initView(view: View?) {
        // Without this check, a repeated service data update would set up the drawer a second
        // time.
        if (drawer == null) {
            super.initView(view)
            setTitle(R.string.debug_logs_title)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.run {
            clear() // Clear the default menu item
            addShareAction(menu)
        }
        // The share item is added before the base class gets the menu, so it is in place whatever
        // the base does next.
        return super.onCreateOptionsMenu(menu)
    }

    private fun addShareAction(menu: Menu) {
        val menuItem = menu.add(
            Menu.NONE,
            0,
            1,
            "share"
        )
        // With a custom action view, a tap goes to the view and not to onOptionsItemSelected, so
        // the click listener is set on the icon below.
        menuItem.setActionView(R.layout.menu_item_service)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Now configure the sub-views...
        val rootActionView = menuItem.actionView!!

        // Configure icon
        val actionIcon = rootActionView.findViewById<IconTextView>(R.id.action_icon)!!
        actionIcon.setIcon(getString(R.string.share_icon))
        actionIcon.setOnClickListener {
            shareLogs()
        }
    }

    private fun shareLogs() {
        // The coroutine is tied to the activity's lifecycle and is cancelled if the activity is
        // destroyed before the chooser opens.
        lifecycleScope.launch {
            val content = EsqLog.getLogsFileContent()
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, content)
                // The content goes in EXTRA_TEXT as plain text, while the declared MIME type is
                // CSV.
                type = "text/csv"
            }
            // A null title leaves the chooser with the system's default heading.
            startActivity(Intent.createChooser(shareIntent, null))
        }

    }
}
