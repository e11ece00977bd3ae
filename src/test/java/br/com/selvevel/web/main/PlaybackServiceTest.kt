/*
 * Robolectric tests for PlaybackService that drive it through start commands and then check its
 * media session, its foreground notification and the MainApplication.playing flag. Each test
 * builds and creates a fresh service, registers its session binder so MediaController connections
 * reach it, and destroys it afterwards.
 */
package br.com.selvevel.web.main

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val component = ComponentName(app, PlaybackService::class.java)
    /**
     * The binder that onBind returns for the MediaSessionService interface is registered under
     * this component, so connect() reaches this service's session without a real bind.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java).create().also {
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    @After
    fun destroy() {
        service.destroy()
    }

    private fun start(name: String? = null) {
        service.withIntent(Intent().apply { name?.let { putExtra("stream_url", "http://localhost/$it.m3u8")
            .putExtra("music_name", it).putExtra("artist_name", "Y").putExtra("artwork_url", "") } }).startCommand(0, 1)
        idleMainLooper()
    }

    /**
     * buildAsync returns a future, so the main looper is idled until the future completes, because
     * the connection work runs on that looper.
     */
    private fun connect() = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        .also { while (!it.isDone) idleMainLooper() }.get()

    @Test
    fun startCreatesTheSessionAndItsNotification() {
        // Connecting before any start command is expected to throw.
        assertThrows(Exception::class.java) { connect() }
        start("X")
        assertTrue(MainApplication.playing)
        val notification = shadowOf(shadowOf(service.get()).lastForegroundNotification)
        assertEquals("X", notification.contentTitle)
        assertEquals("Y", notification.contentText)
    }

    @Test
    fun restartAndDestroyReleaseTheSession() {
        start()
        val first = connect()
        start("B")
        // A second start with new extras is expected to drop the first controller's connection.
        assertFalse(first.isConnected)
        start()
        val second = connect()
        assertTrue(second.isLoading)
        assertEquals("B", second.mediaMetadata.title)
        service.destroy()
        idleMainLooper()
        assertFalse(second.isConnected)
        assertFalse(MainApplication.playing)
    }
}
