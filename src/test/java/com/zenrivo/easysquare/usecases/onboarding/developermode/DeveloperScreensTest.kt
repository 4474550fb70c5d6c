/*
 * Runs the login screen, the drawer's licences and imprint entries, developer mode and the log
 * viewer against a stub server started for each test. Screens are built with
 * Robolectric.buildActivity, or with ActivityScenario where Compose nodes must be reached through
 * the empty compose rule. next asserts which activity a screen started and returns its intent,
 * loggedIn fills the login screen's fields directly and returns the services intent, and services
 * builds that screen from it, so the drawer tests always start logged in. tearDown lets remaining
 * work run before stopping the server and ending the process.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrivo.easysquare.AppHost
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.database.data.NotificationData
import com.zenrivo.easysquare.database.roomdatabase.AppDatabase
import com.zenrivo.easysquare.usecases.common.LicensesListActivity
import com.zenrivo.easysquare.usecases.common.PDFActivity
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.usecases.onboarding.OnBoardingActivity
import com.zenrivo.easysquare.usecases.onboarding.user.LoginActivity
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity
import com.zenrivo.easysquare.util.esqlog.EsqLog
import com.zenrivo.easysquare.util.esqlog.LogCategory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import kotlin.concurrent.thread
import stubserver.StubServer

/**
 * The login form, the drawer's targets, developer mode and the log viewer, started as the
 * app starts them, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class DeveloperScreensTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(0)
        AppHost.setServer(server.baseUrl())
        AppHost.startProviders()
    }

    @After
    fun tearDown() {
        // Work the screens left on background threads finishes before the process ends.
        AppHost.settle(1_000)
        server.stop()
        AppHost.endProcess()
    }

    /**
     * The class name check catches a wrong target as well as a missing one.
     */
    private fun next(activity: Activity, expected: Class<*>): Intent {
        val next = AppHost.nextStartedActivity(activity, 5_000)
        assertNotNull("nothing started from ${activity.javaClass.simpleName}", next)
        assertEquals(expected.name, next!!.component!!.className)
        return next
    }

    private fun loggedIn(): Intent {
        // The fields are set and loginClicked is called directly, bypassing the Compose form that
        // theLoginFormsFieldsAndButtonLogIn drives.
        val login = Robolectric.buildActivity(LoginActivity::class.java, IntentUtils.getLoginActivityIntent(null)).setup().get()
        login.emailAddress = StubServer.DEMO_USER
        login.passwordText = StubServer.DEMO_PASSWORD
        login.loginClicked()
        return next(login, StaggeredServicesActivity::class.java)
    }

    @Test
    fun theLoginFormsFieldsAndButtonLogIn() {
        // The Compose kit's fields and button drive the login.
        ActivityScenario.launch<LoginActivity>(IntentUtils.getLoginActivityIntent(null)).use { scenario ->
            val fields = compose.onAllNodes(hasSetTextAction())
            // This relies on the email field coming before the password field in node order.
            fields[0].performTextInput(StubServer.DEMO_USER)
            fields[1].performTextInput(StubServer.DEMO_PASSWORD)
            compose.onNodeWithText("Log in").performClick()
            // onActivity runs the check on the launched LoginActivity, so the started screen is
            // read from that instance.
            scenario.onActivity { next(it, StaggeredServicesActivity::class.java) }
        }
    }

    private fun services(): StaggeredServicesActivity {
        // The screen is made visible so the drawer entries can be tapped in the tests that use it.
        val services = Robolectric.buildActivity(StaggeredServicesActivity::class.java, loggedIn()).setup().visible().get()
        AppHost.settle(1_500)
        return services
    }

    @Test
    fun theLicencesItemOfTheDrawerOpensTheLicences() {
        val services = services()
        AppHost.tapDrawerEntry(services, R.string.menu_caption_licenses)
        next(services, LicensesListActivity::class.java)
    }

    @Test
    fun theImprintItemOfTheDrawerShowsThePagesOfTheServersPdf() {
        val services = services()
        AppHost.tapDrawerEntry(services, R.string.menu_caption_imprint)
        val pdf = Robolectric.buildActivity(PDFActivity::class.java, next(services, PDFActivity::class.java)).setup().visible().get()
        val pages = pdf.findViewById<ViewGroup>(R.id.ll_pdf_pages)
        // Pages are added as the PDF renders, so the test waits for a first child, and the error
        // text must stay hidden.
        assertTrue("a page is shown", AppHost.settleUntil({ pages.childCount > 0 }, 10_000))
        assertEquals(View.GONE, pdf.findViewById<View>(R.id.textview_pdf_error).visibility)
        // The page's text is drawn: dark pixels on the white page.
        val page = ((pages.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        // getPixels copies the whole bitmap row by row with a stride of its width, so a 100 by 150
        // page fills 15 000 ints.
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        // A pixel counts as drawn text when it is opaque and its red channel is below 100; a white
        // pixel has red 255 and does not count.
        assertTrue(pixels.any { Color.red(it) < 100 && Color.alpha(it) == 255 })
    }

    @Test
    fun developerModeSwitchesTheServerThatTheAppThenUses() {
        // The app first points at another address, so the login at the end succeeds only if
        // developer mode switched to the stub server.
        AppHost.setServer("http://127.0.0.1:9/customer/api5")
        ActivityScenario.launch(DeveloperModeActivity::class.java).use {
            compose.onNode(hasSetTextAction()).performTextReplacement(server.baseUrl())
            compose.onNodeWithText("Close").performClick()
        }
        val back = Shadows.shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, back.component!!.className)
        val preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
        // The new URL must be stored under userserver and returned by APIConstants, and loggedIn
        // then shows requests reach it.
        assertEquals(server.baseUrl(), preferences.getString("userserver", null))
        assertEquals(server.baseUrl(), APIConstants.currentEasysquareServerUrl())
        loggedIn()
    }

    @Test
    fun deleteAllEmptiesTheDatabase() {
        val db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
        // Room refuses the main thread, which is the test's thread here.
        thread { db.notificationsDao().insertSingle(NotificationData("forms", true, false, 0, 3, false)) }.join()
        ActivityScenario.launch(DeveloperModeActivity::class.java).use {
            compose.onNodeWithText("Delete all").performClick()
            compose.onNodeWithText("OK").performClick()
            AppHost.settle(1_000)
        }
        // rows starts at -1 so a read that never ran cannot pass as an empty table.
        var rows = -1
        thread { rows = db.notificationsDao().getReadFormDataList().size }.join()
        assertEquals(0, rows)
    }

    @Test
    fun theLogViewerListsALoggedEntry() {
        // The entry is logged before the viewer starts, so it is among the lines the viewer loads.
        EsqLog.i("screens-account: an entry for the log viewer", LogCategory.INTERACTION)
        ActivityScenario.launch(DeveloperLogsActivity::class.java).use {
            AppHost.settle(500)
            // Newest first: the viewer's own start-up lines stand above the entry.
            compose.onNode(hasScrollToNodeAction())
                .performScrollToNode(hasText("screens-account: an entry for the log viewer", substring = true))
            compose.onNodeWithText("screens-account: an entry for the log viewer", substring = true).assertExists()
        }
    }
}
