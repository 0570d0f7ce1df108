package com.calvetor.ewinparent

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import io.flutter.embedding.engine.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import start.LocalServers
import start.runMainFor
import start.tap

@RunWith(RobolectricTestRunner::class)
class VideoChatActivityTest {
    private lateinit var dart: DartExecutor

    @Before
    fun launch() {
        LocalServers.backend
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
    }

    /** Opens the video chat as the Dart side does, through MainActivity. */
    private fun open(sn: String, baseUrl: String = BuildConfig.BASE_URL): ActivityController<VideoChatActivity> {
        dart.call("com.calvetor.ewinparent/native", "openVideoChat",
            mapOf("BASE_URL" to baseUrl, "UID" to "mum", "UTOKEN" to "t", "SN" to sn, "MSG_ID" to "m1"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(VideoChatActivity::class.java, intent).setup()
    }

    private fun VideoChatActivity.view(id: Int) = findViewById<View>(id)

    private fun VideoChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun VideoChatActivity.image(id: Int) = shadowOf(findViewById<android.widget.ImageView>(id).drawable).createdFromResId

    private fun VideoChatActivity.awaitVideos() = runMainFor(10_000) { viewModel.mCannotMirror.value != null }

    private fun awaitDialog() {
        runMainFor(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    private fun tapAndWait(view: View) {
        tap(view)
        runMainFor(300)
    }

    @Test
    fun grantedCallShowsTheVideosAndTalks() {
        val controller = open("SN-GRANTED")
        val activity = controller.get()
        activity.awaitVideos()
        val camera = activity.findViewById<BoeQnTextureView>(R.id.remote_surface_camera)
        val screen = activity.findViewById<BoeQnTextureView>(R.id.remote_surface_screen)
        assertEquals("camera", camera.playing?.tag)
        assertEquals("screen", screen.playing?.tag)
        assertEquals(R.id.small_container, (camera.parent as View).id)
        assertEquals(View.GONE, activity.view(R.id.v_connecting).visibility)
        assertEquals(View.GONE, activity.view(R.id.v_cannot_mirror_big).visibility)

        tapAndWait(activity.view(R.id.iv_open_mic))
        assertEquals(R.drawable.ic_hanup, activity.image(R.id.iv_open_mic))
        assertEquals(activity.getString(R.string.cancel_contact_child), activity.text(R.id.tv_open_mic))
        tapAndWait(activity.view(R.id.iv_open_mic))
        assertEquals(R.drawable.ic_call, activity.image(R.id.iv_open_mic))

        tapAndWait(activity.view(R.id.small_container))
        assertEquals(R.id.big_container, (camera.parent as View).id)

        controller.pause().stop().destroy()
        assertEquals(listOf("calling_duration", "page_call_duration"), dart.received.map { it.method })
    }

    @Test
    fun offlineDeviceShowsItsViewAndTheLockDialogFlipsTheLock() {
        val activity = open("SN-OFFLINE").get()
        awaitDialog()
        assertEquals(View.VISIBLE, activity.view(R.id.v_offline).visibility)
        assertEquals(activity.getString(R.string.remote_lock_ask), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runMainFor(10_000) { activity.viewModel.mRemoteLockStatus.value == true }
        assertEquals(R.drawable.ic_lock, activity.image(R.id.iv_remote_lock))
        assertEquals(activity.getString(R.string.remote_unlock), activity.text(R.id.tv_remote_lock))

        activity.view(R.id.iv_remote_lock).performClick()
        assertEquals(activity.getString(R.string.remote_unlock_ask), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runMainFor(10_000) { activity.viewModel.mRemoteLockStatus.value == false }
        assertEquals(R.drawable.ic_unlock, activity.image(R.id.iv_remote_lock))
    }

    @Test
    fun busyDeviceShowsItsViewAndTheLockDialog() {
        val activity = open("SN-BUSY").get()
        awaitDialog()
        assertEquals(View.VISIBLE, activity.view(R.id.tv_have_user).visibility)
        assertEquals(View.GONE, activity.view(R.id.v_connecting).visibility)
    }

    @Test
    fun emptyBaseUrlFails() {
        val activity = open("SN-GRANTED", baseUrl = "").get()
        activity.awaitVideos()
        assertEquals(false, activity.viewModel.mCannotMirror.value)
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.view(R.id.big_container).visibility)
    }

    @Test
    fun roomStatusShowsTheCannotMirrorHints() {
        val activity = open("SN-LOCKED").get()
        activity.awaitVideos()
        assertEquals(View.VISIBLE, activity.view(R.id.v_cannot_mirror_big).visibility)
        assertEquals(activity.getString(R.string.can_not_mirror, "上课模式"), activity.text(R.id.tv_cannot_mirror_small))
        assertEquals(R.drawable.ic_lock, activity.image(R.id.iv_remote_lock))
    }

    @Test
    fun firstBackAsksAndALaterOneLeaves() {
        val activity = open("SN-GRANTED").get()
        activity.onBackPressed()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newIntentKeepsTheScreenForTheSameDeviceAndRecreatesItForAnother() {
        val controller = open("SN-GRANTED")
        val first = controller.get()
        controller.newIntent(first.intent)
        assertSame(first, controller.get())

        dart.call("com.calvetor.ewinparent/native", "openVideoChat", mapOf("SN" to "SN-LOCKED", "MSG_ID" to "m2"))
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        runMainFor(0)
        assertNotSame(first, controller.get())
        controller.get().awaitVideos()
        assertEquals(View.VISIBLE, controller.get().view(R.id.v_cannot_mirror_big).visibility)
    }
}
