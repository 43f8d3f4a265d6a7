/*
 * Plays soundboard audio on top of AudioService and supplies its notification ids, intent action
 * names and hooks. onStartCommand maps each incoming action to an inherited playback method. play
 * restarts a track that is already playing, and onPrepared marks playback as playing, updates the
 * notification and starts the player.
 */
package com.zenvomex.RKelly;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
   /**
    * Ids 1 and 2 keep the playing notification and the error notification apart.
    */
   @Override
   final int getNotificationId() {
      return 1;
   }

   @Override
   final int getErrorNotificationId() {
      return 2;
   }

   /**
    * The track, progress, skip, pause, rewind and stop hooks are empty and final, so no subclass
    * can react to these events.
    */
   @Override
   protected final void onTrackChanged(String currentTrackKey) {}

   @Override
   protected final void onProgressUpdate(String key, long milliseconds) {}

   @Override
   protected final void onSkip() {}

   @Override
   protected final void onPauseRequested() {}

   @Override
   protected final void onRewind() {}

   @Override
   protected final void onStopRequested() {}

   @Override
   public final String getPlayAction() {
      return "com.zenvomex.RKelly.soundboard.action.PLAY";
   }

   @Override
   public final String getPauseAction() {
      return "com.zenvomex.RKelly.soundboard.action.PAUSE";
   }

   @Override
   public final String getStopAction() {
      return "com.zenvomex.RKelly.soundboard.action.STOP";
   }

   @Override
   public final String getSkipAction() {
      return "com.zenvomex.RKelly.soundboard.action.SKIP";
   }

   @Override
   public final String getRewindAction() {
      return "com.zenvomex.RKelly.soundboard.action.REWIND";
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent is ignored, and so is any action not listed below. START_NOT_STICKY means
      // the system does not recreate the service after killing it.
      if (intent != null) {
         final String action = intent.getAction();
         if (getPlayAction().equals(action)) {
            play(intent);
         } else if (getPauseAction().equals(action)) {
            pause(true);
         } else if (getSkipAction().equals(action)) {
            skip();
         } else if (getStopAction().equals(action)) {
            stop();
         } else if (getRewindAction().equals(action)) {
            rewind();
         } else if ("com.zenvomex.RKelly.soundboard.action.URL".equals(action)) {
            playUrl(intent);
         } else if ("com.zenvomex.RKelly.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
         } else if ("com.zenvomex.RKelly.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
         }
      }

      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Each bind gets a new binder that wraps this service.
      return new ServiceBinder<SoundboardService>(this);
   }

   @Override
   final void play(Intent intent) {
      // Restart from the beginning when already playing.
      if (playbackState == PlaybackState.Playing && controls != null && controls.isActionSupported(PlaybackControls.Action.SEEK_TO)) {
         // Seeking needs controls that support SEEK_TO; super.play runs whether or not the seek
         // happens.
         controls.seekTo(0);
      }
      super.play(intent);
   }

   @Override
   final void onTrackCompleted() {
      // The status changes to Completed only once and only when the wrapper accepts
      // requestState(PlayerWrapper.COMPLETED).
      if (status != Status.Completed && playerWrapper != null && playerWrapper.requestState(PlayerWrapper.COMPLETED)) {
         status = Status.Completed;
      }
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      setPlaybackState(PlaybackState.Playing);
      // The notification reads as the track title followed by the audio_notification_playing
      // string in parentheses.
      setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
      startPlayer();
   }
}
