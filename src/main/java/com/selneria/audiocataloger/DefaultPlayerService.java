/*
 * Android bound service that streams MP3 audio over HTTP through one MediaPlayer, which it creates
 * in onCreate and registers itself on as every listener. A bound client calls loadAudio, which
 * resets the player, builds the URL and prepares it asynchronously. onPrepared then either starts
 * playback or seeks to the stored position, and onSeekComplete starts it after that. Errors reset
 * the player and show a long toast. The prepare, seek, completion and error callbacks each remove
 * the timeout task from the shared handler, and unbinding stops and releases the player.
 */
package com.selneria.audiocataloger;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

public class DefaultPlayerService extends Service implements OnBufferingUpdateListener, OnCompletionListener,
                                    OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener
{
	/**
	 * Position in milliseconds to seek to once prepared; 0 means playback starts from the
	 * beginning without a seek.
	 */
	public int seekOnPrepare;
	public int trackNumber;
	MediaPlayer mediaPlayer;
	private final IBinder binder = new PlayerBinder(this);
	private Handler handler = new Handler();
	private Runnable timeoutTask = new PrepareTimeoutTask(this);

	public void configure()
	{
		// A partial wake lock keeps the CPU running during playback with the screen off; the app
		// needs the WAKE_LOCK permission for this call.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public void seekTo(int mseconds)
	{
		mediaPlayer.seekTo(mseconds);
	}

 	public void loadAudio(int seekOnPrepare, int trackNumber, String directory, String file)
 	{
 		this.seekOnPrepare = seekOnPrepare;
 		this.trackNumber = trackNumber;
 		// setDataSource is only legal in the Idle state, so any earlier track must be reset first.
 		mediaPlayer.reset();
 		Uri.Builder builder = new Uri.Builder();
 		builder.scheme("http").authority("www.audiocataloger.example").appendPath("audios.mp3");
 		// The directory uses backslash separators; each part becomes a URL path segment
 		for (String dirName : directory.split("\\\\")) builder.appendPath(dirName);
 		builder.appendPath(file + ".mp3");
 		try
		{
			mediaPlayer.setDataSource(builder.build().toString());
			Log.v("player:setDataSource", builder.build().toString());
		} catch (Exception e) {e.printStackTrace(); onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO); return;}
 		// Returns at once; onPrepared or onError reports the outcome later.
 		mediaPlayer.prepareAsync();
 	}

	public int getCurrentPosition() {return mediaPlayer.getCurrentPosition();}
	public int getDuration() {return mediaPlayer.getDuration();}
	public boolean isPlaying() {return mediaPlayer.isPlaying();}

	public void pause()
	{
		// Pausing only while playing makes calls in other states do nothing.
		if (mediaPlayer.isPlaying()) mediaPlayer.pause();
	}

 	public void start() {mediaPlayer.start();}

	public void cancelPendingCallbacks()
	{
		handler.removeCallbacks(timeoutTask);
	}

	/**
	 * Called by onCompletion after a track that actually played ends; empty here.
	 */
	public void onTrackFinished() {}

 	@Override public IBinder onBind(Intent intent) {return binder;}

	@Override public void onBufferingUpdate(MediaPlayer mp, int percent) {Log.v("player", "onBufferingUpdate: " + percent + "%");}

 	@Override
 	public void onCompletion(MediaPlayer mp)
 	{
 		handler.removeCallbacks(timeoutTask);
		Log.v("player:DefaultPlayer", "onCompletion");
 		// Only a track whose position advanced counts as finished; reset returns the player to
 		// Idle for the next loadAudio.
 		if (mp.getCurrentPosition() > 0)
 		{
 			mp.reset();
 			onTrackFinished();
 		}
 	}

 	@Override
 	public void onCreate()
 	{
 		super.onCreate();
 		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
		configure();
 	}

 	@Override
 	public void onDestroy()
 	{
 		handler.removeCallbacks(timeoutTask);
 		Log.v("player:DefaultPlayer", "onDestroy");
 		if (mediaPlayer != null) mediaPlayer.release();
 		super.onDestroy();
 	}

 	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
 	{
 		handler.removeCallbacks(timeoutTask);
 		Log.v("player:DefaultPlayer", "onError");
		mediaPlayer.reset();
 		Toast.makeText(this, "حدث خطأ أثناء تحميل المادة، تأكد من اتصالك بالانترنت وأعد المحاولة", Toast.LENGTH_LONG).show();
 		switch (what)
 		{
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: Log.v("player:what", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"); break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN: Log.v("player:what", "MEDIA_ERROR_UNKNOWN"); break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT: Log.v("player:what", "MEDIA_ERROR_TIMED_OUT"); break;
			case MediaPlayer.MEDIA_ERROR_IO: Log.v("player:what", "MEDIA_ERROR_IO"); break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED: Log.v("player:what", "MEDIA_ERROR_MALFORMED"); break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: Log.v("player:what", "MEDIA_ERROR_UNSUPPORTED"); break;
 		}
 		switch (extra)
 		{
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: Log.v("player:extra", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"); break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN: Log.v("player:extra", "MEDIA_ERROR_UNKNOWN"); break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT: Log.v("player:extra", "MEDIA_ERROR_TIMED_OUT"); break;
			case MediaPlayer.MEDIA_ERROR_IO: Log.v("player:extra", "MEDIA_ERROR_IO"); break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED: Log.v("player:extra", "MEDIA_ERROR_MALFORMED"); break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: Log.v("player:extra", "MEDIA_ERROR_UNSUPPORTED"); break;
 		}
 		// Returning false tells MediaPlayer the error was not handled, so it goes on to call
 		// onCompletion.
 		return false;
 	}

	@Override public boolean onInfo(MediaPlayer mp, int what, int extra) {Log.v("player", "onInfo"); return false;}

 	@Override
 	public void onPrepared(MediaPlayer mp)
 	{
 		handler.removeCallbacks(timeoutTask);
		Log.v("player:DefaultPlayer", "onPrepared");
 		// With a seek target, start waits for onSeekComplete: seekOnPrepare 30000 seeks to 30 s,
 		// then onSeekComplete starts playback.
 		if (seekOnPrepare != 0) mp.seekTo(seekOnPrepare);
 		else mp.start();
		// The broadcast is sent in both branches, before any seek has finished.
		Intent intent = new Intent("MEDIA_PLAYER_PREPARED");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
 	}

 	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
 	{
 		handler.removeCallbacks(timeoutTask);
 		Log.v("player:DefaultPlayer", "onSeekComplete");
		// Starts after every completed seek, so seekTo while paused also resumes playback.
		mediaPlayer.start();
	}

	/**
	 * After release this MediaPlayer cannot be reused, and returning false means onRebind is not
	 * called.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		mediaPlayer.stop();
 		mediaPlayer.release();
 		handler.removeCallbacks(timeoutTask);
 		return false;
	}
}
