/*
 * Drives the app from the services screen into a box's form screen against a stub server, and
 * checks that the box's forms become map pins whose sheet selects the form. setUp logs a stub
 * session in with the notification permission already granted, and tearDown stops that session's
 * server and ends the process. findTile locates a services tile through its tagged model. The test
 * opens the tile, builds FormActivity from the intent the tile started, and taps a marker on the
 * embedded map.
 */
package com.zenrivo.easysquare.usecases.box.map

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.SupportMapFragment
import com.zenrivo.easysquare.AppHost
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.service.ServiceItem
import com.zenrivo.easysquare.service.StubSession
import com.zenrivo.easysquare.usecases.box.FormActivity
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * A map box of the stub server ("visits"/"route", two forms with addresses) in the form screen.
 */
@RunWith(RobolectricTestRunner::class)
class MapPinsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        val session = StubSession()
        server = session.server
        AppHost.startProviders()
        // the host answered the notification prompt before
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        session.login()
    }

    @After
    fun tearDown() {
        server.stop()
        AppHost.endProcess()
    }

    private fun findTile(view: View, title: String): View? {
        // A tile is matched by the title of the ServiceItem in its TAG_MODEL tag, not by visible
        // text; the walk is depth-first, so the first match in child order wins and null means no
        // view carries that title.
        if ((view.getTag(StaggeredServicesActivity.TAG_MODEL) as? ServiceItem)?.title == title) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findTile(view.getChildAt(i), title)?.let { return it }
            }
        }
        return null
    }

    @Test
    fun pinsOfTheBoxFormsOpenTheirSheetAndTheAddressOpensTheForm() {
        // the services screen: the "Besuche" tile has one box, which opens at once, with its map
        val services = Robolectric.buildActivity(StaggeredServicesActivity::class.java,
            IntentUtils.getRootTileActivityIntent(null)).setup().visible().get()
        AppHost.settle(3_000)
        findTile(services.findViewById(R.id.service_list_recycler), "Besuche")!!.performClick()
        val intent = AppHost.nextStartedActivity(services, 3_000)
        // The intent must carry m_show set to true, and FormActivity is then built from this same
        // intent.
        assertEquals(true, intent.getBooleanExtra("m_show", false))
        val activity = Robolectric.buildActivity(FormActivity::class.java, intent).setup().visible().get()
        AppHost.settle(3_000)

        // The pins must list the order form before the report form.
        assertEquals(listOf(StubServer.formId("order"), StubServer.formId("report")), activity.boxViewModel.pins.map { it.form.id })
        val mapFragment = activity.supportFragmentManager.findFragmentByTag(MapFragment.TAG) as MapFragment
        val map = (mapFragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        // Markers are sorted by latitude, so with two markers index 1 is the northern one that the
        // tap below relies on.
        val markers = map.markers.sortedBy { it.position.latitude }
        assertEquals(2, markers.size)

        // the northern pin (Berlin) is the order form
        map.tap(markers[1])
        compose.waitForIdle()
        // Clicking the address line in the sheet is what selects the form, read back from the box
        // view model after settling.
        compose.onNodeWithText("Hauptstraße 1,").performClick()
        AppHost.settle(2_000)
        assertEquals(StubServer.formId("order"), activity.boxViewModel.selectedFormID)
    }
}
