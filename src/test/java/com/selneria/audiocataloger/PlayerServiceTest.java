/*
 * Robolectric tests for PlayerService reached through the binding MainActivity makes, with
 * ShadowMediaPlayer faking a 60-second stream at LESSON. They cover loading from the start or from
 * an offset with its prepared broadcast, pause and resume, the reset and toast after a stream
 * error or a refused address, and pausing on a ringing call. Each test gets player from
 * bindThroughTheApp, so it is the very object the activity holds.
 */
package com.selneria.audiocataloger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private static final String LESSON = "http://localhost/lesson.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private PlayerService player;

    @Before
    public void bindThroughTheApp() {
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, so preparation
        // finishes on the next main-looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LESSON), new MediaInfo(60000, 0));
        // As on a device, a call in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        service = Robolectric.buildService(PlayerService.class).create();
        // The service is created first so launch can register its binder; reading player back from
        // the activity proves the bind path worked.
        player = MainActivityTest.launch(service).get().playerService;
    }

    @Test
    public void loadPlaysFromTheStartOrFromAPositionAndAnnouncesItIsPrepared() {
        // A one-element array lets the anonymous receiver increment a count the test can read.
        int[] prepared = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prepared[0]++;
            }
        }, new IntentFilter("MEDIA_PLAYER_PREPARED"));

        player.load(0, 1, LESSON);
        // Preparation callbacks run on the main looper, so nothing plays until it is idled.
        idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals(0, player.getPosition());
        assertEquals(60000, player.getDuration());
        // Exactly one broadcast per completed load; the second load must raise the count to 2.
        assertEquals(1, prepared[0]);

        player.pause();
        assertTrue(player.isPaused());
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());

        // Reloading with 30000 shows load seeks to the given position before playing.
        player.load(30000, 2, LESSON);
        idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getPosition());
        assertEquals(2, prepared[0]);
        service.destroy();
    }

    @Test
    public void aFailingStreamResetsThePlayerAndShowsTheToast() {
        MediaInfo failing = new MediaInfo(60000, 0);
        // The error fires 1000 ms into playback, as MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Registering the same source again replaces the normal info from setup with this failing
        // one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LESSON), failing);

        player.load(0, 1, LESSON);
        idleMainLooper();
        assertTrue(player.isPlaying());
        // Advancing the clock one second reaches the scheduled error.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertFalse(player.isPlaying());
        assertEquals("حدث خطأ أثناء تحميل المادة، تأكد من اتصالك بالانترنت وأعد المحاولة", ShadowToast.getTextOfLatestToast());
        // start after the error leaves playback stopped, so the player was reset rather than just
        // paused.
        player.start();
        assertFalse(player.isPlaying());

        // An address the player refuses at once takes the same path instead of crashing the service.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/missing.mp3"), new IOException());
        // addException makes setting this address as the data source throw the IOException at
        // once.
        player.load(0, 2, "http://localhost/missing.mp3");
        idleMainLooper();
        assertFalse(player.isPlaying());
        // Two toasts in all, one for each failure.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aRingingCallPausesPlayback() {
        // Delivers the intent MainActivity started, so onStartCommand runs before the call
        // arrives, as it would on a device.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        player.load(0, 1, LESSON);
        idleMainLooper();
        assertTrue(player.isPlaying());

        // setCallState notifies registered phone-state listeners, which should pause playback.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idleMainLooper();
        assertTrue(player.isPaused());
        assertFalse(player.isPlaying());

        // Once the service is gone, a later call no longer reaches its released player.
        service.destroy();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        // Idling delivers any pending callback; an exception thrown there would fail the test.
        idleMainLooper();
    }
}
