package com.zenrivo.easysquare.usecases.onboarding.user

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenrivo.easysquare.AppHost
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The login form as a user fills it: the Compose kit's fields and button (issue 9.8) drive the
 * login against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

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

    @Test
    fun theFormsFieldsAndButtonLogIn() {
        ActivityScenario.launch<LoginActivity>(IntentUtils.getLoginActivityIntent(null)).use { scenario ->
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(StubServer.DEMO_USER)
            fields[1].performTextInput(StubServer.DEMO_PASSWORD)
            compose.onNodeWithText("Log in").performClick()
            var next: Intent? = null
            scenario.onActivity { next = AppHost.nextStartedActivity(it, 5_000) }
            assertEquals(StaggeredServicesActivity::class.java.name, next?.component?.className)
        }
    }
}
