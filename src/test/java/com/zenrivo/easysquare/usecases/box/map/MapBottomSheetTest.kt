/*
 * Renders the sheet that lists tapped map pins and checks that each entry's button starts
 * navigation to that entry's own address. The pin helper parses a small XML form head into each
 * FormPin, and the Compose rule hosts the sheet built from those pins. Robolectric's shadow
 * application records every activity a click starts, so the loop reads each start right after its
 * click.
 */
package com.zenrivo.easysquare.usecases.box.map

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenrivo.easysquare.data.boxlist.FormHead
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.simpleframework.xml.core.Persister

/**
 * The sheet of tapped map pins: its entries and their navigation.
 */
@RunWith(RobolectricTestRunner::class)
class MapBottomSheetTest {

    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Both pins share postcode and coordinates; only id, title, street and city differ, so any
     * mix-up between the two entries shows in the navigation URI.
     */
    private fun pin(id: String, street: String, city: String): FormPin = FormPin(
        Persister().read(
            FormHead::class.java,
            "<formhead id=\"$id\" title=\"Auftrag $id\"><address street=\"$street\" postcode=\"10115\" city=\"$city\" lat=\"52.53\" lon=\"13.38\"/></formhead>"
        )
    )

    @Test
    fun eachEntryNavigatesToItsOwnAddress() {
        val pins = listOf(pin("a", "Hauptstr. 1", "Berlin"), pin("b", "Ringweg 2", "Potsdam"))
        compose.setContent { MapBottomSheet(app, null, pins, true).ModalMapBottomSheet() }

        compose.onNodeWithText("2 entries found").assertExists()
        // The loop assumes these clickable nodes beside the navigation label come in the same
        // order as pins, so buttons[0] belongs to pin a.
        val buttons = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Open\nnavigation")), useUnmergedTree = true)
        for (i in pins.indices) {
            buttons[i].performClick()
            val navigation = shadowOf(app).nextStartedActivity
            assertEquals(Uri.parse("google.navigation:q=${pins[i].form.address}"), navigation.data)
            assertEquals("com.google.android.apps.maps", navigation.`package`)
        }
    }
}
