/*
 * Runs one MediaPlayer inside a bound service, streaming a URL and tracking its own prepared and
 * paused flags on top of the player's state. A bound client calls load, which resets the player,
 * sets the source and prepares it asynchronously. onPrepared then either seeks to startPosition,
 * with onSeekComplete starting playback, or starts right away, and sends a local
 * "MEDIA_PLAYER_PREPARED" broadcast. Errors reset the player and show a toast. Once the service is
 * started, a phone-state listener pauses playback when a call rings.
 */
package com.selneria.audiocataloger;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Millisecond offset that onPrepared seeks to; zero means play from the beginning without
     * seeking.
     */
    public int startPosition;
    public int sourceIndex;
    private MediaPlayer mediaPlayer;
    private int bufferedPercent = 0;
    /**
     * prepared gates start and seek, which MediaPlayer rejects before preparation ends; paused is
     * the flag isPaused reports, kept apart from the player's own playing state.
     */
    private boolean prepared = false, paused = false;
    private final IBinder binder = new LocalBinder();
    private Handler handler = new Handler();
    private Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    PhoneCallListener phoneListener = null;

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Before preparation this only clears paused. Because onSeekComplete always calls start,
     * seeking a paused track resumes it.
     */
    public void seek(int mseconds) {
        if (prepared)
            mediaPlayer.seekTo(mseconds);
        paused = false;
    }

    /**
     * reset returns the player to Idle, which is the only state where setDataSource is allowed.
     * The outcome arrives later in onPrepared or onError.
     */
    public void load(int position, int sourceIndex, String url) {
        startPosition = position;
        this.sourceIndex = sourceIndex;
        reset();
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            e.printStackTrace();
            // The player is still Idle, where prepareAsync would throw; report it as a failed load.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        mediaPlayer.prepareAsync();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The flag is set even when nothing is playing, but the player is paused only if it is
     * actually playing. A later onPrepared or onSeekComplete still calls start, which clears the
     * flag.
     */
    public void pause() {
        paused = true;
        handler.removeCallbacks(pauseRunnable);
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * Leaves the player reusable for the next load, unlike release, after which the player cannot
     * be used again.
     */
    public void reset() {
        paused = false;
        prepared = false;
        bufferedPercent = 0;
        handler.removeCallbacks(pauseRunnable);
        if (mediaPlayer != null)
            mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        paused = false;
        bufferedPercent = 0;
        handler.removeCallbacks(pauseRunnable);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * Clears paused even before preparation, although the player is only started once prepared.
     */
    public void start() {
        paused = false;
        if (prepared)
            mediaPlayer.start();
    }

    /**
     * Returns 0 until onCreate has built the player. Otherwise it returns the last 0–100 value
     * from onBufferingUpdate, which reset and release set back to 0.
     */
    public int getBufferedPercent() {
        return (mediaPlayer != null) ? bufferedPercent : 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clearing prepared stops start and seek from touching the finished stream until the next
        // load prepares one.
        prepared = false;
        handler.removeCallbacks(pauseRunnable);
        Log.v("selneria:DefaultPlayer", "onCompletion");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        // Keeps the CPU awake during playback with the screen off, which requires the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        Log.v("selneria:DefaultPlayer", "onDestroy");
        // A call after this would otherwise reach the released player.
        if (phoneListener != null)
            ((TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // reset comes before release, so the flags are cleared and the player is stopped before
        // its resources are freed.
        reset();
        release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(pauseRunnable);
        Log.v("selneria:DefaultPlayer", "onError");
        reset();
        // Any error, whatever its codes, shows the same long toast asking the user to check their
        // connection and try again.
        Toast.makeText(this, "حدث خطأ أثناء تحميل المادة، تأكد من اتصالك بالانترنت وأعد المحاولة", Toast.LENGTH_LONG).show();

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.v("selneria:what", "MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.v("selneria:what", "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.v("selneria:what", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.v("selneria:what", "MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.v("selneria:what", "MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.v("selneria:what", "MEDIA_ERROR_UNSUPPORTED");
                break;

        }
        // extra is matched against the same constants as what; a value outside them logs nothing.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.v("selneria:extra", "MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.v("selneria:extra", "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.v("selneria:extra", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.v("selneria:extra", "MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.v("selneria:extra", "MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.v("selneria:extra", "MEDIA_ERROR_UNSUPPORTED");
                break;

        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.v("selneria", "onInfo");
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared must be set first so that the seek or start below actually reaches the player.
        prepared = true;
        handler.removeCallbacks(pauseRunnable);
        Log.v("selneria:DefaultPlayer", "onPrepared");
        // For example, with startPosition 30000, seekTo(30000) runs and playback starts in
        // onSeekComplete. The broadcast below can therefore go out before that seek has finished.
        if (startPosition != 0)
            seek(startPosition);
        else
            start();

        Intent intentPrepared = new Intent("MEDIA_PLAYER_PREPARED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentPrepared);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        handler.removeCallbacks(pauseRunnable);
        Log.v("selneria:DefaultPlayer", "onSeekComplete");
        // Every completed seek starts playback, including seeks requested through seek.
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The listener is registered only once, and only on API M and above, so on older releases
        // a ringing call does not pause playback. Listening to call state needs READ_PHONE_STATE.
        // START_STICKY asks the system to recreate the service after it is killed.
        if(phoneListener==null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            phoneListener = new PhoneCallListener();
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Gives clients in the same process the service instance itself, so they call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    class PhoneCallListener extends PhoneStateListener {

        String tag = getClass().getName();

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Only RINGING pauses playback. Returning to IDLE does not resume it, so the client
            // has to call start.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(tag, "CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(tag, "CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(tag, "CALL_STATE_RINGING");
                    pause();
                    break;
                default:
                    System.out.println("UNKNOWN_STATE: " + state);
                    break;
            }
        }

    }
}
