package com.zenrivo.easysquare.usecases.camera

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.zenrivo.easysquare.AppHost
import com.zenrivo.easysquare.ESQCallback
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.forms.ImageField
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse
import com.zenrivo.easysquare.usecases.box.FormActivity
import com.zenrivo.easysquare.usecases.navigation.IntentUtils
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity
import com.zenrivo.easysquare.user.ESQAccountManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The camera screen on the image field of the stub's "order" form: a photo taken is added to the
 * field, Ready keeps it.
 */
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private lateinit var server: StubServer
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        server = StubServer.start(0)
        AppHost.setServer(server.baseUrl())
        AppHost.startProviders()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        var answer: String? = null
        ESQAccountManager.getInstance().authenticateUser(StubServer.DEMO_USER, StubServer.DEMO_PASSWORD,
            object : ESQCallback<AuthenticationResponse>() {
                override fun onResponse(response: AuthenticationResponse?) {
                    answer = "ok"
                }

                override fun onFailure(errorMessage: String?) {
                    answer = "failure: $errorMessage"
                }
            })
        AppHost.settleUntil({ answer != null }, 10_000)
        assertEquals("ok", answer)
    }

    @After
    fun tearDown() {
        server.stop()
        AppHost.endProcess()
    }

    @Test
    fun aPhotoTakenIsAddedToTheImageField() {
        Robolectric.buildActivity(StaggeredServicesActivity::class.java, IntentUtils.getRootTileActivityIntent(null)).setup()
        AppHost.settle(2_000)
        val link = Uri.parse(server.baseUrl() + "/link?deeplink=" + Uri.encode("/FORMS/inbox/order"))
        val form = Robolectric.buildActivity(FormActivity::class.java,
            IntentUtils.getFormActivityIntent("forms", "inbox", false, true, link)).setup().visible().get()
        AppHost.settle(3_000)
        val session = form.editSession
        val field = session.findFormElementByRefName("photos", true, null, false)[0] as ImageField
        val before = field.images.size

        val camera = Robolectric.buildActivity(CameraActivity::class.java, Intent()
            .setClassName(app, CameraActivity::class.java.name)
            .putExtra("session_id", session.sessionId)
            .putExtra("fieldUUID", field.uuid)
            .putExtra("IMAGE_ADD_TO_GALLERY", false)
            .putExtra(CameraActivity.maxImagesBundleKey, 2)).setup().visible().get()
        AppHost.settle(500)
        camera.findViewById<View>(R.id.take_photo).performClick()
        AppHost.settle(1_000)

        assertEquals(before + 1, field.images.size)
        val photo = field.images.last()
        assertTrue(java.io.File(photo.localDirtyFilePath).length() > 0)
        camera.findViewById<View>(R.id.ready_btn).performClick()
        assertTrue(camera.isFinishing)
        assertEquals(before + 1, field.images.size)
    }
}
