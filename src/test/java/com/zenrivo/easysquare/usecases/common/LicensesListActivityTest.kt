/*
 * Launches the licences screen under a plain Application and checks one library entry and the
 * licence dialog it opens. The texts helper walks a view tree depth-first and gathers every
 * TextView's text. The dialog's text is read that way, from its views rather than from Compose
 * nodes.
 */
package com.zenrivo.easysquare.usecases.common

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The licences screen: the libraries of the build from the shipped aboutlibraries
 * data, and a licence's text in its dialog. The screen needs nothing of the app's start-up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicensesListActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theLicencesShowALibraryAndItsLicenceText() {
        ActivityScenario.launch(LicensesListActivity::class.java).use {
            compose.onNodeWithText("AboutLibraries").assertExists()
            // Several entries can carry this licence name, so only the first is clicked.
            compose.onAllNodesWithText("Apache License 2.0").onFirst().performClick()
            // Waiting for idle lets the click's dialog appear before ShadowDialog returns the
            // latest one.
            compose.waitForIdle()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(texts(dialog.window!!.decorView).any { it.contains("Licensed under the Apache License, Version 2.0") })
        }
    }
}
