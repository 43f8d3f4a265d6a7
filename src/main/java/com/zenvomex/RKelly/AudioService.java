package com.zenvomex.RKelly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given through a MediaPlayer and reports what it does
 * with the com.zenvomex.RKelly.broadcast.* broadcasts. The playlist is shared with the activity,
 * so its current index and playbackState follow the service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   public enum PlaybackState { Preparing, Playing, Paused, Stopped }

   /** Started when the current track starts playing, Completed when it has played to its end. */
   enum Status { Started, Completed }

   /** The media player and how far it is with the current track. */
   static final class PlayerWrapper {
      /**
       * Ordered so isLoaded can use >=: STARTED and COMPLETED count as loaded.
       */
      static final int IDLE = 0, PREPARING = 1, STARTED = 2, COMPLETED = 3;

      final MediaPlayer player = new MediaPlayer();
      int state = IDLE;

      /** Moves to the given state; false when the player is in it already. */
      boolean requestState(int newState) {
         if (state == newState) {
            return false;
         }
         state = newState;
         return true;
      }

      /** Position, duration and seeking are known only once the track has started. */
      boolean isLoaded() {
         return state >= STARTED;
      }
   }

   /** The actions the loaded track allows. */
   class PlaybackControls {
      enum Action { SEEK_TO }

      boolean isActionSupported(Action action) {
         // Seeking needs a started track and is refused for streams.
         return action == Action.SEEK_TO && playerWrapper.isLoaded() && !isStreaming();
      }

      void seekTo(int milliseconds) {
         playerWrapper.player.seekTo(milliseconds);
      }
   }

   PlaybackState playbackState = PlaybackState.Stopped;
   final PlaybackControls controls = new PlaybackControls();
   Status status;
   PlayerWrapper playerWrapper;
   /** The index play(Intent) starts from when neither the intent nor the list names one. */
   public int startIndex;

   private Playlist playlist;
   private boolean playOnLoad;
   private AudioItem currentItem;
   private int playerType;
   /**
    * Bound to the main looper, so position updates run on the main thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());

   private final Runnable positionUpdater = new Runnable() {
      @Override
      public void run() {
         int position = getPosition();
         sendBroadcast(new Intent("com.zenvomex.RKelly.broadcast.POSITION_CHANGED").putExtra("com.zenvomex.RKelly.extra.SEEK_POSITION", position));
         onProgressUpdate(currentItem.file, position);
         // Reposts itself each second; only removeCallbacks in setPlaybackState or onDestroy ends
         // the loop.
         handler.postDelayed(this, 1000);
      }
   };

   /**
    * Distinct from the error id, so the error notification outlives halt cancelling this one.
    */
   int getNotificationId() {
      return 3;
   }

   int getErrorNotificationId() {
      return 4;
   }

   protected void onTrackChanged(String currentTrackKey) {}

   protected void onProgressUpdate(String key, long milliseconds) {}

   /**
    * These request hooks run before the action, even when it then does nothing.
    */
   protected void onSkip() {}

   protected void onPauseRequested() {}

   protected void onRewind() {}

   protected void onStopRequested() {}

   public String getPlayAction() {
      return "com.zenvomex.RKelly.audio.action.PLAY";
   }

   public String getPauseAction() {
      return "com.zenvomex.RKelly.audio.action.PAUSE";
   }

   public String getStopAction() {
      return "com.zenvomex.RKelly.audio.action.STOP";
   }

   public String getSkipAction() {
      return "com.zenvomex.RKelly.audio.action.SKIP";
   }

   public String getRewindAction() {
      return "com.zenvomex.RKelly.audio.action.REWIND";
   }

   /**
    * Previous and next are the rewind and skip actions under other names.
    */
   public String getPrevAction() {
      return getRewindAction();
   }

   public String getNextAction() {
      return getSkipAction();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      playerWrapper = new PlayerWrapper();
      playerWrapper.player.setOnPreparedListener(this);
      playerWrapper.player.setOnCompletionListener(this);
      playerWrapper.player.setOnErrorListener(this);
   }

   @Override
   public void onDestroy() {
      // Stopped before release, since the updater reads the player's position.
      handler.removeCallbacks(positionUpdater);
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
      playerWrapper.player.release();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent or an unknown action does nothing.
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
         }
      }

      // The service is not recreated after its process is killed until a new command arrives.
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }

   /**
    * Plays the list's track at the TRACK_INDEX extra, else at the list's current index, else at
    * startIndex. The track already loaded carries on (or resumes) instead of starting over; an
    * index outside the list plays nothing. With no TRACK_INDEX, a paused track (a URL's too) resumes.
    */
   void play(Intent intent) {
      // The player type sticks: an intent without the extra keeps the last one.
      playerType = intent.getIntExtra("com.zenvomex.RKelly.extra.PLAYER_TYPE", playerType);
      // Resuming calls onPrepared directly, so the paused player starts again from its position
      // without a reset.
      if (!intent.hasExtra("com.zenvomex.RKelly.extra.TRACK_INDEX") && playbackState == PlaybackState.Paused) {
         onPrepared(playerWrapper.player);
      } else if (playlist != null) {
         int index = intent.getIntExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", playlist.getCurrentIndex());
         // A -1 index, from the extra or the list, falls back to startIndex.
         if (index == -1) {
            index = startIndex;
         }

         AudioItem item = playlist.getItem(index);
         // A track still preparing is left alone; onPrepared starts it when ready.
         if (item != null && item.equals(currentItem)) {
            if (playerWrapper.isLoaded()) {
               onPrepared(playerWrapper.player);
            }
         } else {
            playAt(index);
         }
      }
   }

   /** Plays the address in the intent's data URI; it is not a track of the list. */
   void playUrl(Intent intent) {
      AudioItem.Builder builder = new AudioItem.Builder();
      builder.file = intent.getDataString();
      builder.title = builder.file;
      builder.type = AudioItem.Type.URL;
      // No folder and no playAt, so the list's index is untouched and onTrackCompleted halts after
      // it.
      load(builder.build(), null);
   }

   /** requested: asked for by a PAUSE, not by PAUSE_IF_PLAYING. Only a playing track pauses. */
   void pause(boolean requested) {
      if (requested) {
         onPauseRequested();
      }
      // A preparing track is not paused, so onPrepared still starts it.
      if (playbackState == PlaybackState.Playing) {
         playerWrapper.player.pause();
         setPlaybackState(PlaybackState.Paused);
         setNotificationText(getTrackTitle());
      }
   }

   void pauseIfPlaying() {
      pause(false);
   }

   void playIfPaused(Intent intent) {
      if (playbackState == PlaybackState.Paused) {
         play(intent);
      }
   }

   /** Plays the next track of the list, as the list's modes choose it. */
   void skip() {
      onSkip();
      // When advance refuses, the current track keeps playing.
      if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
         playAt(playlist.getCurrentIndex());
      }
   }

   /** Plays the previous track of the list. */
   void rewind() {
      onRewind();
      if (playlist != null) {
         // playAt runs even when moveToPrevious leaves the index, so the track starts over from
         // the beginning.
         playlist.moveToPrevious();
         playAt(playlist.getCurrentIndex());
      }
   }

   void stop() {
      onStopRequested();
      halt();
   }

   /** A list track that ends moves on as the list's modes say; at the end of the list, or after a URL, playback stops. */
   void onTrackCompleted() {
      status = Status.Completed;
      // The equals test keeps a playUrl track from advancing the list.
      if (playlist != null && currentItem.equals(playlist.getCurrentItem()) && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
         playAt(playlist.getCurrentIndex());
      } else {
         halt();
      }
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      // Also the resume path from play, so nothing here may reset or prepare the player.
      setPlaybackState(PlaybackState.Playing);
      setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
      startPlayer();
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      onTrackCompleted();
   }

   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
      // it.
      fail();
      return true;
   }

   void startPlayer() {
      // Set before start so isLoaded already holds when the first position update runs.
      playerWrapper.requestState(PlayerWrapper.STARTED);
      status = Status.Started;
      playerWrapper.player.start();
   }

   void setPlaybackState(PlaybackState state) {
      playbackState = state;
      if (playlist != null) {
         playlist.playbackState = state;
      }

      // Removing first keeps at most one updater loop queued.
      handler.removeCallbacks(positionUpdater);
      if (state == PlaybackState.Playing) {
         handler.post(positionUpdater);
      }

      sendBroadcast(new Intent("com.zenvomex.RKelly.broadcast.STATE_CHANGED").putExtra("com.zenvomex.RKelly.extra.STATE", state.name())
            .putExtra("com.zenvomex.RKelly.extra.PLAYER_TYPE", playerType).putExtra("com.zenvomex.RKelly.extra.CURRENT_ITEM", currentItem));
   }

   void setNotificationText(String text) {
      postNotification(getNotificationId(), text);
   }

   String getTrackTitle() {
      return currentItem != null ? currentItem.title : getString(R.string.no_track);
   }

   String getTitle() {
      return getTrackTitle();
   }

   Playlist getPlaylist() {
      return playlist;
   }

   /** With play-on-load set, the new list starts playing at startIndex. */
   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      if (playOnLoad && playlist != null) {
         playAt(startIndex);
      }
   }

   void setPlayOnLoad(boolean playOnLoad) {
      this.playOnLoad = playOnLoad;
   }

   boolean isStopped() {
      return playbackState == PlaybackState.Stopped;
   }

   boolean isPaused() {
      return playbackState == PlaybackState.Paused;
   }

   boolean isPlaying() {
      return playbackState == PlaybackState.Playing;
   }

   boolean isStreaming() {
      return currentItem != null && currentItem.type.isStream();
   }

   boolean hasTrack() {
      return currentItem != null;
   }

   AudioItem getCurrentItem() {
      return currentItem;
   }

   void seekTo(int milliseconds) {
      if (controls.isActionSupported(PlaybackControls.Action.SEEK_TO)) {
         controls.seekTo(milliseconds);
      }
   }

   /** -1 while no track is loaded (or a stream has none). */
   int getDuration() {
      return playerWrapper.isLoaded() ? playerWrapper.player.getDuration() : -1;
   }

   /** -1 while no track is loaded. */
   int getPosition() {
      return playerWrapper.isLoaded() ? playerWrapper.player.getCurrentPosition() : -1;
   }

   PlaybackState getPlaybackState() {
      return playbackState;
   }

   void setRepeatMode(Playlist.RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   Playlist.RepeatMode getRepeatMode() {
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   private void playAt(int index) {
      // When getItem gives null, the index and the current track stay as they are.
      AudioItem item = playlist.getItem(index);
      if (item != null) {
         playlist.setCurrentIndex(index);
         load(item, playlist.folder);
      }
   }

   /** Asset tracks open from the folder, others by their address; prepareAsync ends in onPrepared or onError. */
   private void load(AudioItem item, String folder) {
      MediaPlayer player = playerWrapper.player;
      // reset brings the player to idle from any state, which setDataSource needs.
      player.reset();
      playerWrapper.requestState(PlayerWrapper.PREPARING);
      // Set before the broadcasts so STATE_CHANGED and the hooks see the new track.
      currentItem = item;
      setPlaybackState(PlaybackState.Preparing);
      sendBroadcast(new Intent("com.zenvomex.RKelly.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.zenvomex.RKelly.extra.NOW_PLAYING_TEXT", item.title));
      sendBroadcast(new Intent("com.zenvomex.RKelly.broadcast.TRACK_CHANGED"));
      onTrackChanged(item.file);

      try {
         if (item.isLocalAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(item.assetPath(folder));
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed once setDataSource returns.
            fd.close();
         } else {
            player.setDataSource(item.file);
         }
         // Returns at once; playback starts in onPrepared, or fail runs from onError.
         player.prepareAsync();
      } catch (IOException e) {
         fail();
      }
   }

   private void halt() {
      playerWrapper.player.reset();
      playerWrapper.requestState(PlayerWrapper.IDLE);
      // Cleared before setPlaybackState, so STATE_CHANGED carries no current item.
      currentItem = null;
      setPlaybackState(PlaybackState.Stopped);
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
   }

   /** Stops, then reports the track that could not be played (after the Stopped broadcast, so the screen keeps the message). */
   private void fail() {
      // Built before halt, which clears currentItem.
      String message = "Unable to play " + currentItem.title;
      halt();
      // Posted after halt, so its cancel leaves this notification in place.
      postNotification(getErrorNotificationId(), message);
      sendBroadcast(new Intent("com.zenvomex.RKelly.broadcast.ERROR").putExtra("com.zenvomex.RKelly.extra.ERROR_MESSAGE", message));
   }

   private void postNotification(int id, String text) {
      NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Creating a channel that exists again has no effect, so this can run for every
         // notification.
         manager.createNotificationChannel(new NotificationChannel("playback", getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
         builder = new Notification.Builder(this, "playback");
      } else {
         builder = new Notification.Builder(this);
      }
      // The same id replaces the earlier notification instead of adding another.
      manager.notify(id, builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(text).build());
   }
}
