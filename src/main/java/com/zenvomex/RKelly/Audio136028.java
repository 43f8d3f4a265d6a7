/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps the list on disk
 * through Audio136028_PlaylistManager. onCreate either builds the playlist at once from four
 * parallel string-array resources or asks the manager to load a saved copy. The manager answers
 * with broadcasts, which PlaylistManagerReceiver turns into a new playlist, a sync with the
 * service and a redrawn RecyclerView. onStart binds the service and registers three receivers;
 * onStop saves, unbinds and unregisters them, so each start is paired with one stop. Buttons,
 * menus and the item context menu send command intents to the service, and AudioServiceReceiver
 * keeps the seek bar, title and play/pause buttons in step. Shuffle and repeat modes live in
 * shared preferences and are written to both the local playlist and the service's copy.
 */
package com.zenvomex.RKelly;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio136028 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemMenuListener {
	/**
	 * Key set on each playlist built in onCreate and reloadPlaylist; syncServicePlaylist compares
	 * it, with other fields, to decide whether two playlists are the same list.
	 */
	private static final String PLAYLIST_KEY = "Audio136028/playlist_499501_483435_136028";
	/**
	 * Name of the saved playlist file, passed to the manager for loading, for saving and for the
	 * save that follows an expansion.
	 */
	private static final String PERSISTED_PLAYLIST_FILE = "Audio136028_playlist.json";
	/**
	 * Cache file that the cache connection makes AudioCacheService use; any other file the service
	 * had open is saved first.
	 */
	private static final String CACHE_FILE = "Audio136028_cache.dat";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private MenuItem refreshMenuItem;

	/**
	 * True when a saved playlist exists. onCreateOptionsMenu keeps the refresh item only while
	 * this is set, and the value survives recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Records a request to show the refresh spinner that was made before the refresh menu item
	 * existed; onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * True when Playlist.exists found a saved copy; it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView or the service connection starts the first track; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Each receiver field is non-null while its receiver is registered: onStart creates and
	 * registers it, and onStop unregisters it and sets the field to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection. The context menu calls the cache service directly when
	 * this is non-null and otherwise sends an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private CacheStore cacheStore;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarSwatchColor;
	int appColor = -1;

	/**
	 * Track-info dialog state. These fields are written to the saved state and read back in
	 * onCreate, so a dialog that is open during recreation shows the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Fetch that feeds the track-info dialog. It is cancelled when its progress dialog is
	 * cancelled or the activity is destroyed, and showTrackInfo clears it when a result arrives.
	 */
	MetadataTask metadataTask = null;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo", and a restored value
	 * makes onCreate load the saved playlist with no age limit.
	 */
	AudioItem pendingItem = null;
	/**
	 * A file for which isNewTrackSource returns false, so onPrepareDialog skips the stream lookup
	 * for it. It is volatile, so reads see the latest write from any thread.
	 */
	volatile String lastBadHtml = null;

	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until the connection callback sets serviceBound.
	 * onStart checks both so it does not bind again while a bind is pending, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * Capability flags that decide which entries onCreateItemMenu adds; onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;

	private boolean showShareMenu = true;

	/**
	 * A set-as-sound request held across permission prompts: type 1 is ringtone, 2 is notification
	 * and 3 is alarm. A value of -1 in either field means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean sFlag = true;
	private Toast toast = null;

	/**
	 * ARGB tints for the player controls. applyColors replaces both, and the shuffle and repeat
	 * indicators use inactiveColor for their off state.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Visibility that the next blink tick applies to the current-time text; it flips on each tick.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time text while playback is paused
	private DelayedHideRunner blinkRunner = new DelayedHideRunner(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time text between visible and invisible; stopBlinking removes
			// pending runs and makes the text visible again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread.
	 * It is used to move dialog work out of the metadata callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Shared by all instances; it answers isParentReachable for the "material" style.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the player controls and the list, restores saved state, then picks where the
	 * playlist comes from. If the manager is idle and a saved copy exists, a load is requested and
	 * the list arrives later by broadcast. With no saved copy, the playlist is built here from
	 * resources and shown at once. If the manager is busy, only the flags and spinner are set, and
	 * its broadcast finishes the job.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio136028_activity_title);

		boolean restoreTrackInfo = false;

		// The stub is replaced by the music_controls layout. With the inflated id set to NO_ID,
		// the inflated root keeps the id from its own layout instead of taking a new one.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);

			View inflatedControls = controls.inflate();
			if (inflatedControls == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The field is null on a new instance, so the lookup runs here; updatePlayButtons uses the
		// same lazy lookup.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that content changes do not change its own size, so
		// adapter updates do not relayout its parent.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the color as not yet resolved.
		if (appColor == -1) {
			appColor = AppUtils.getDefaultColor(this);
		}

		// The keys read here are the ones onSaveInstanceState writes; a restored pendingItem means
		// a track-info fetch was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// Three cases follow: manager idle with a saved file, manager idle without one, and
		// manager busy.
		if (!Audio136028_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.exists(this);
			if (playlistExpandable) {
				needRefresh = true;
				// Maximum age of the saved playlist: 86400000 ms is 24 × 60 × 60 × 1000, one day.
				// While a track-info dialog is shown or being restored, the age is 0, which turns the
				// manager's age check off, so any saved copy is loaded.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoreTrackInfo) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Builds the playlist synchronously from four parallel resource arrays. Example:
				// arrays of three entries each give three items in array order. If any array is
				// missing or the lengths differ, items stays null, but the builder is still
				// stamped and marked EXPANDED.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = PLAYLIST_KEY;
				builder.state = Playlist.Builder.State.EXPANDING;
				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio136028_track_files);
				String[] titles = res.getStringArray(R.array.Audio136028_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio136028_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio136028_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.EXPANDING;
				// Build the items from the resource arrays; a cancelled expansion leaves the timestamp and state unset
				expand: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int i = 0; i < length; i++) {
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break expand;
							}
							String file = files[i];
							// valueOf throws IllegalArgumentException if an entry in the types
							// array is not the name of an AudioItem.Type constant.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.file = file;
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}
					builder.createdAtMillis = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.EXPANDED;
				}
				// The modes come from preferences, so a freshly built playlist follows the user's
				// last choice.
				builder.startMode = Playlist.StartMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.sourceClass = this.getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// With no saved state, the flags are derived from Playlist.exists; with saved state,
			// the values restored above are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.exists(this);
			}

			// Either shows the spinner or, since the menu does not exist yet, leaves
			// progressPending set for onCreateOptionsMenu.
			if (Audio136028_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take the tint from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Resolves the active tint, derives a dimmed inactive tint and paints the controls. A
	 * toolbarColor of -1 means use the toolbar theme's color; because -1 is also the int value of
	 * opaque white (0xFFFFFFFF), a white argument takes the theme path too. Play, pause, prev,
	 * next and both time texts get the active tint. Shuffle and repeat start with the inactive
	 * tint until their update methods run.
	 */
	private void applyColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = toolbarColor;
		}

		// Without a toolbar theme, both tints stay equal.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeColor);
		}

		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextView = (TextView)findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * darkColor sets the control bar background unless it is -1. lightColor becomes the control
	 * tint, and -1 falls back to the theme color inside applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		if (darkColor != -1) {
			toolbarSwatchColor = darkColor;

			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyColors(lightColor);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, and registers each receiver
	 * only when its field is null, which matches onStop setting them to null. The service may
	 * connect after this returns, so updatePlayerControls here may see no service and disable the
	 * seek bar; onServiceConnected runs it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.zenvomex.RKelly.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenvomex.RKelly.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Only intents that match this filter reach the receiver, so each action
			// AudioServiceReceiver tests for must be listed here.
			IntentFilter filter = new IntentFilter("com.zenvomex.RKelly.broadcast.STATE_CHANGED");
			filter.addAction("com.zenvomex.RKelly.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenvomex.RKelly.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenvomex.RKelly.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenvomex.RKelly.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenvomex.RKelly.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenvomex.RKelly.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	/**
	 * Runs only when a saved copy exists. An EXPANDED manager status triggers a fresh expansion
	 * from resources followed by a save. SAVED triggers a load with a one-day age limit, the same
	 * 24 × 60 × 60 × 1000 ms used in onCreate. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			ManagerStatus status = Audio136028_PlaylistManager.getStatus(this);
			if (status == ManagerStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == ManagerStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and current track before the activity leaves the foreground, so
	 * refreshPlaylistView can restore the scroll later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Tears down what onStart set up. The save is skipped while the manager is already saving or
	 * expanding, so a second save is not started during one that is running. The cached title view
	 * and seek bar are dropped so the next start looks them up again, and hiding the spinner also
	 * clears progressPending.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio136028_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Calling unbindService on a bind that has not yet connected removes the pending
		// connection as well.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null trackTitleView makes updatePlayerControls set the title from the service again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Stops any metadata fetch so its callback does not post dialog work for a destroyed activity,
	 * then drops the item and service references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Marks that a configuration change is keeping the instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is stored only while the info
	 * dialog is showing and its view exists; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it under
	 * PERSISTED_PLAYLIST_FILE afterwards. The builder passed to setPlaylist first has no items,
	 * only the key, modes and source class. The finished list comes back through a
	 * PLAYLIST_EXPANDED broadcast, and the spinner shown here is hidden on that broadcast or on
	 * ERROR_EXPANDING.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio136028_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = PLAYLIST_KEY;
		builder.startMode = Playlist.StartMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.sourceClass = this.getClass().getName();
		Audio136028_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136028_track_files);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136028_track_titles);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio136028_track_descriptions);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136028_track_types);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", PERSISTED_PLAYLIST_FILE);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Installs or updates the adapter, restores the scroll index saved by savePlaylistState and
	 * resolves a pending auto-play. Auto-play starts track 0 when the service is stopped, or when
	 * it is paused on a different playlist; if the service is playing, or paused on this list,
	 * nothing starts. The flag is cleared once checked, but stays set while the service is not
	 * connected, leaving onServiceConnected to act on it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstVisible = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisible);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Moves the local cursor first. Then, if the adapter has an item at that index and the service
	 * is connected, it hands the local playlist to the service and sends a play command with
	 * TRACK_INDEX. If the item or the service is missing, only the local index changes. When not
	 * bound, the same intent is used to bind again, and the controls update when that connection
	 * arrives.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem started = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (started != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view lets updatePlayerControls show the new title.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its name
	 * under REPEAT_MODE, where getRepeatMode reads it. commit writes synchronously. Menu paths
	 * pass a null message and stay silent; the indicator button passes text for a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.zenvomex.RKelly.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's copy. For SHUFFLE, the local list
	 * reshuffles, and the service list takes a copy of that order when the sizes fit, so both
	 * agree on what plays next; otherwise the service list shuffles on its own. Example: a local
	 * order of 5 entries and a service list of 5 items share the order, while a service list of 6
	 * items shuffles itself. When both fields refer to the same object, the copy keeps the single
	 * shuffle done above.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean preset = false;
				if (playlist != null) {
					Playlist from = playlist;
					// Reuse this playlist's shuffle order when it fits the service's playlist
					if (from != null && from.shuffleOrder != null && (serviceList.items == null || serviceList.items.size() == 0 || from.shuffleOrder.size() == serviceList.items.size())) {
						serviceList.shuffleOrder = new ArrayList<>(from.shuffleOrder);
						preset = true;
					}
				}
				if (!preset) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.zenvomex.RKelly.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name wins, defaulting to OFF. The playlist, service and OFF fallbacks run only
	 * when getSharedPreferences returns null, since valueOf never returns null. An unknown stored
	 * name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.zenvomex.RKelly.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.zenvomex.RKelly.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row as listIndex, falling back to 0 when no row is fully
	 * visible (NO_POSITION). It also saves the playlist's playback state and current index in this
	 * activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the menu, pins the share action and keeps the refresh item only when needRefresh is
	 * set. The refresh item is remembered so showRefreshProgress can put a spinner in it; a
	 * spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked radio entries follow the current
		// preference values.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions; when handled stays false, the superclass gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
		case R.id.share:
			{
				// Share text: if the service has a track titled T whose item shows its URI, the
				// text is listening_to(T), a space, then the file; a title equal to no_track is
				// left out. Without a service track, the local current item goes through
				// describeTrack, and an empty result falls back to the app's default title.
				String copy = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						copy = getString(R.string.listening_to, title);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.shouldShowUri()) {
						if (copy.length() > 0) {
							copy += " ";
						}
						copy += item.file;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					copy = describeTrack(item);
				}

				String text = copy.length() == 0 ? getString(R.string.listening_to, AppUtils.getDefaultTitle(this, appColor)) : copy;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
		}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		// Saves the scroll position before the rebuilt list is installed.
		case R.id.refresh:
			savePlaylistState();
			reloadPlaylist();
			handled = true;
			break;

		// handled stays false for both shuffle entries, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat changes need a playlist; without one, the item falls through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * True only when the service is connected and holds a list that matches the local one.
	 * Prev/next, seeking, the pause button and the service broadcasts depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Group ids carry the action and item ids carry the list position, so onContextItemSelected
	 * recovers both from the chosen item. Group 6 is track info, 1 is ringtone (only on devices
	 * with telephony), 2 is notification, 3 is alarm and 4 is share. An invalid position adds
	 * nothing.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group as the action and the item id as the list position. Groups 1 to 3 first
	 * need write-settings access, then storage access. Groups 11 and 12 download with or without
	 * autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop this list's
	 * playable track, 18 resets progress and 19 deletes the cached copy. Handled groups return
	 * true even when a precondition stops them; unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setWithStoragePermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setWithStoragePermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setWithStoragePermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem current = playlist.getItem(position);
						if (current != null) {
							String copy = describeTrack(current);
							String text = copy.length() == 0 ? getString(R.string.listening_to, AppUtils.getDefaultTitle(this, appColor)) : copy;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						current.type.isStream();
						// onPrepareDialog for dialog 3 reads pendingItem to start the fetch, so it
						// must be set before showDialog.
						pendingItem = current;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null && current.isCacheable() && !current.type.isStream()) {
						// The direct call is used when the cache service is bound; otherwise the
						// same request goes out as a DOWNLOAD intent with FROM_URI and AUTOPLAY
						// extras.
						if (audioCacheService != null) {
							audioCacheService.download(current.file, false, true);
						} else {
							Intent intent = new Intent("com.zenvomex.RKelly.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", current.file);
							intent.putExtra("com.zenvomex.RKelly.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null && current.isCacheable() && !current.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(current.file, false, false);
						} else {
							Intent intent = new Intent("com.zenvomex.RKelly.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", current.file);
							intent.putExtra("com.zenvomex.RKelly.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						AudioCacheService service = audioCacheService;
						String uri = current.file;
						// Cancel the download only while it is running
						if (service.cache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheStatus status = service.cache.getStatus(uri);
							if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
								Intent intent = new Intent("com.zenvomex.RKelly.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", uri);
								service.startService(intent);
							}
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(position);
				break;

			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean progressReset = false;

					// When this list is active, the playback itself is rewound as well. In both
					// branches, the stored progress for the item's key is set to 0 and the rows
					// are redrawn.
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(position)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.keyAt(position), 0);
						}

						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.keyAt(position), 0);
						progressReset = true;
					}

					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(current.file);
						} else {
							Intent intent = new Intent("com.zenvomex.RKelly.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenvomex.RKelly.extra.FROM_URI", current.file);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Remembers the request, then either asks for storage permission or sets the sound at once.
	 * The request code is the set-as type, so onRequestPermissionsResult maps 1, 2 and 3 back to
	 * ringtone, notification and alarm. When a rationale is due, a dialog explains first, and
	 * declining or cancelling clears the pending request.
	 */
	private void setWithStoragePermission(int setAs, int position) {
		pendingType = setAs;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType holds setAs here, since it was assigned at the top of
							// the method.
							ActivityCompat.requestPermissions(Audio136028.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, setAs);
			}
		} else {
			switch (setAs) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 come from setWithStoragePermission. An empty grantResults, as when the
	 * request is interrupted, counts as denied. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * WRITE_SETTINGS is granted on a system settings screen rather than through a runtime prompt.
	 * OK opens that screen for this app with request code 50, which onActivityResult matches;
	 * cancel or back clears the pending request.
	 */
	private void requestSettingsPermission(int setAs, final int position) {
		pendingType = setAs;
		pendingItemIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zenvomex.RKelly"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) this permission is granted at install time, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Clears the fetch references at once, then posts the dialog update to handler so it runs on
	 * the main thread whatever thread the callback used. With metadata, the title becomes the item
	 * title, two line separators and the stream title, and a block of lines is built for online
	 * status, listeners, peak, max and bitrate. Without metadata, only the item title is used.
	 * Artist, album and year are blanked, so their sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Empty metadata is recognised by reference to StreamMetadata.empty(), the
					// same value the callbacks pass on failure.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// Dialog 2 is filled in onPrepareDialog from the fields just set.
					showDialog(2);
					isNewTrackSource(item.file);
				}
			});
		}
	}

	/**
	 * Returns false for a null file or for the file held in lastBadHtml, which makes
	 * onPrepareDialog skip the network lookup for it.
	 */
	private boolean isNewTrackSource(String file) {
		return file != null && !file.equals(lastBadHtml);
	}

	/**
	 * Creates the managed dialogs: 2 shows track info, and 3 is the indeterminate progress shown
	 * while that info is fetched. The info view is kept in trackInfoView so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll offset. Closing the info dialog by OK or
	 * cancel clears showingTrackInfo, so the saved flag reflects whether it is open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		Dialog dialog = null;

		switch (id) {
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3: // fetching track info
			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// a new one and onPrepareDialog starts a new fetch.
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields and starts the fetch for dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// Each optional section's heading, divider and text are shown together when its text
			// is non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView t;

				t = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				t = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				t = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				t = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout, when the scroll view
							// knows its content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3: // fetching track info
			// Picks a fetch by item kind. A stream with a new source is looked up over the
			// network, and a stream matching lastBadHtml gets empty metadata at once. A local
			// asset is read through an asset file descriptor, and other items are fetched by file.
			// Each callback ends in showTrackInfo.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isStream()) {
					if (isNewTrackSource(item.file)) {
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback() {
							@Override
							public void onGotMetadata(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onNoMetadata() {
								showTrackInfo(item, StreamMetadata.empty());
							}
						};

						MetadataFetchTask streamTask = new MetadataFetchTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[] {item.file});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public void onGotMetadata(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}

						@Override
						public void onNoMetadata() {
							showTrackInfo(item, StreamMetadata.empty());
						}
					};

					if (item.isLocalAsset()) {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						metadataTask = fileTask;
						try {
							String file = item.file;
							// Asset items are stored relative to the playlist folder. An empty or
							// null folder, or a playlist still loading, leaves the name as it is.
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								file = path + "/" + file;
							}

							// openFd throws FileNotFoundException, which is an IOException, for
							// assets that are missing or stored compressed, and that case lands in
							// the catch below.
							fileTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;

							// The dialog still opens, with empty metadata, after a failed open;
							// posting keeps the change out of the current prepare call.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						ItemMetadataTask itemTask = new ItemMetadataTask(callback);
						metadataTask = itemTask;
						itemTask.execute(new String[] {item.file});
					}
				}
			} else {
				// With no item to fetch, as when a managed progress dialog is restored after its
				// item was cleared, the stale dialog is removed once showDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Code 50 comes from requestSettingsPermission. The settings screen's result code is not used;
	 * canWriteSettings is checked instead, and when it passes, the pending request goes on to the
	 * storage step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemIndex != -1) {
					setWithStoragePermission(pendingType, pendingItemIndex);
				}
			} else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; otherwise a phone type of NONE means no
	 * telephony.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a stream, showing a toast when a check fails. Ringtones are refused on
	 * devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the sound type, and its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isStream()) {
						if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zenvomex.RKelly.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zenvomex.RKelly.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zenvomex.RKelly.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					} else {
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Builds the share line for an item. With a title, any album, artist and year follow in
	 * parentheses, comma-separated in that order, and the file is appended when shouldShowUri is
	 * true. Example: title "Song", album "A", artist "B" and no year give "Song (A, B)". Without a
	 * title, the file is used, or an empty string if there is none; the result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String itemTitle = "";

		if (item != null) {
			itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = null;
				String itemArtist = null;
				String itemYear = null;

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				itemAlbum = item.album;
				itemArtist = item.artist;
				itemYear = item.year;

				hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				hasArtist = itemArtist != null && itemArtist.length() > 0;
				hasYear = itemYear != null && itemYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";

					if (hasAlbum) {
						itemTitle += itemAlbum;

						if (hasArtist) {
							itemTitle += ", " + itemArtist;
						}

						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasArtist) {
						itemTitle += itemArtist;

						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}

					itemTitle += ")";
				}

				if (item.shouldShowUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}

					itemTitle += item.file;
				}
			} else {
				String itemFile = item.file;
				if (itemFile != null && itemFile.length() > 0) {
					itemTitle = item.file;
				} else {
					itemTitle = "";
				}
			}
		}

		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * One Toast is reused, so rapid toggles replace the shown text instead of queueing more
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Routes player-control clicks by view id. Play hands the local playlist to the service and
	 * plays its current index, or 0 with no playlist. Prev and next command the service when this
	 * list is active; otherwise they only move the local cursor and redraw the rows. Repeat cycles
	 * from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zenvomex.RKelly.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zenvomex.RKelly.extra.PLAYER_TYPE", 0);
					startService(intent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The menu is built after onCreate, so a request made before the refresh item exists is parked
	 * in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears any parked request, so a hidden spinner does not reappear when the menu is
	 * rebuilt.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar on each call because onStop drops it. The controls are enabled only
	 * while the service is connected and holds this list. A position or duration of -1 shows as 0
	 * and "0:00". While playing, progressUpdater is scheduled after 1000 ms and keeps rescheduling
	 * itself.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getTitle());
					}

					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out setProgress calls from the updater and from
						// broadcasts, so only drags seek; the service seeks only while the list is
						// still active, but the time text always follows the drag.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to load the saved file, passing the age limit along. The answer comes as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a rebuild from resources.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent;

		intent = new Intent("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.LOAD", null, this, Audio136028_PlaylistManager.class);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", PERSISTED_PLAYLIST_FILE);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist has to be handed over with
	 * setPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.SAVE", null, this, Audio136028_PlaylistManager.class);
		intent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", PERSISTED_PLAYLIST_FILE);

		Audio136028_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * True when the cache service is bound and the file at its cache path for uri exists.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The running flag stops a second call from posting another tick while one is scheduled.
	 */
	private void startBlinking() {
		if (blinkRunner != null) {
			DelayedHideRunner runner = blinkRunner;
			if (!runner.running) {
				runner.handler.postDelayed(runner.runnable, runner.delayMillis);
				runner.running = true;
			}
		}
	}

	/**
	 * Needs the time view to exist; it cancels pending ticks and leaves the text visible.
	 */
	private void stopBlinking() {
		if (blinkRunner != null && currentTimeView != null) {
			DelayedHideRunner runner = blinkRunner;
			runner.handler.removeCallbacks(runner.runnable);
			runner.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Compares the local playlist with the service's, field by field. If they differ and the
		// service's list does not match the new one, it returns without changes. Otherwise it
		// finds the service's current track in the new list: the service's own index if it still
		// points at the playing item, else the first equal item, else the first with the same file
		// ignoring case. Example: service playing a.mp3 at index 2, new list holding it at 0,
		// gives 0. Playback state is copied, then the list goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();

				Playlist current = playlist;
				boolean same;
				if (current == servicePlaylist) {
					same = true;
				} else if (current instanceof Playlist) {
					same = ObjectUtils.areEqual(servicePlaylist.key, current.key) && ObjectUtils.areEqual(servicePlaylist.sourceClass, current.sourceClass) && ObjectUtils.areEqual(servicePlaylist.startMode, current.startMode) && ObjectUtils.areEqual(servicePlaylist.folder, current.folder) && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.areEqual(servicePlaylist.expanderState, current.expanderState) && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.areEqual(servicePlaylist.createdAtMillis, current.createdAtMillis) && ObjectUtils.areEqual(servicePlaylist.items, current.items) && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
				} else {
					same = false;
				}

				if (!same) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int k = 0; k < size; k++) {
									if (currentItem.equals(newPlaylist.items.get(k))) {
										currentIndex = k;
										break;
									}
								}
							}

							if (currentIndex == -1) {
								String file = currentItem.file;
								if (newPlaylist.items != null && file != null) {
									int size = newPlaylist.items.size();
									for (int k = 0; k < size; k++) {
										if (file.equalsIgnoreCase(newPlaylist.items.get(k).file)) {
											currentIndex = k;
											break;
										}
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * On connect, keeps the service, refreshes the controls and starts blinking if paused. A
	 * matching non-empty service list replaces the local one, so activity and service share one
	 * object; a service with an empty or missing list is given the local list. A pending auto-play
	 * starts track 0 here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.matches(activePlaylist)) {
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// Switch the service over to this activity's cache file
			AudioCacheService service = audioCacheService;
			if (CACHE_FILE.length() > 0) {
				// If the service is using a different file, it saves that file first and keeps
				// CACHE_FILE as the next file to load. If it is the same file, the pending name is
				// cleared; with no file in use, CACHE_FILE loads directly.
				if (service.savedFileName != null && service.savedFileName.length() != 0) {
					if (!CACHE_FILE.equals(service.savedFileName)) {
						service.pendingLoadFileName = CACHE_FILE;
						service.saveCache(service.savedFileName);
					} else {
						service.pendingLoadFileName = "";
					}
				} else {
					service.loadCache(CACHE_FILE);
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Drops the cache store along with the bound flag.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this playlist. A state change updates the
	 * title, seek bar, buttons and blinking, then redraws the rows. Position and now-playing
	 * broadcasts update the seek bar and title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.zenvomex.RKelly.broadcast.STATE_CHANGED".equals(intentAction)) {
					String stateText = intent.getStringExtra("com.zenvomex.RKelly.extra.STATE");
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

					switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}

						updatePlayButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayButtons(false);

						stopBlinking();

						// On stop, clears the title unless it already shows no_track; a null
						// status is left alone.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerControls();
						updatePlayButtons(true);

						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);

						startBlinking();
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zenvomex.RKelly.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (seekBar != null) {
						int trackPosition = intent.getIntExtra("com.zenvomex.RKelly.extra.SEEK_POSITION", 0);
						seekBar.setProgress(trackPosition);

						setCurrentTimeText(TimeFormatter.format(trackPosition));
					}
				} else if ("com.zenvomex.RKelly.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					String nowPlaying = intent.getStringExtra("com.zenvomex.RKelly.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While stopped, a real text is blanked when
					// the title shows something other than no_track. Example: stopped with
					// statusText "Song" and incoming "Next", "" is shown; with statusText equal to
					// no_track, "Next" is shown.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							nowPlaying = "";
						}
					}

					setTrackTitle(nowPlaying);
				} else if ("com.zenvomex.RKelly.broadcast.TRACK_CHANGED".equals(intentAction)) {
				} else if ("com.zenvomex.RKelly.broadcast.ERROR".equals(intentAction)) {
					String message = intent.getStringExtra("com.zenvomex.RKelly.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.zenvomex.RKelly.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.zenvomex.RKelly.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Applies playlist-manager results. LOADED installs the manager's playlist with the preferred
	 * modes, syncs the service, redraws, saves it back and refreshes the controls. NOT_LOADED
	 * rebuilds from resources. EXPANDED installs the playlist like LOADED but without the save,
	 * since the expand request already asked for one, and hides the spinner. An ERROR with status
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				Playlist currentPlaylist = null;

				boolean isServicePlaylist = true;
				// Decided before the playlist is replaced: false when the service is missing or
				// holds a different list, true when it holds a matching list or none. The
				// condition reads as a || (b && c).
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The result comes from the manager's static getPlaylist; a null result leaves the
				// current list in place.
				currentPlaylist = Audio136028_PlaylistManager.getPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// Preferences override the modes stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();

					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				reloadPlaylist();
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				Playlist currentPlaylist = null;

				boolean isServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					isServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				currentPlaylist = Audio136028_PlaylistManager.getPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusName = intent.getStringExtra("com.zenvomex.RKelly.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					ManagerStatus status = ManagerStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves the seek bar and time text once per second while the service plays. It stops
	 * rescheduling once playback stops or onStop drops the seek bar. A position of -1 shows
	 * "0:00", and SeekBar clamps the -1 progress to 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Play and pause are shown one at a time; pause appears only when the service is playing and
	 * holds this list.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean shouldShowPause = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and dims it, SHUFFLE keeps the icon and tints it with the active
	 * color, and any other value is shown as sequential.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF dims the repeat icon, ONE_TRACK switches to the repeat-one icon with the active tint,
	 * and ALL_TRACKS uses the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The lookup is cached in a field; onStop clears the title view and seek bar but not the two
	 * time views.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The text is recorded even when no title view exists, so it is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and returns whether anything
	 * changed. The activity field must point at the owning activity before execute, since every
	 * access goes through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio136028 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist and a bound cache service, no work is done and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isStorageReady;
				String state = Environment.getExternalStorageState();
				// Storage counts as ready when it is mounted read-write or read-only.
				if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					isStorageReady = false;
				} else {
					isStorageReady = true;
				}

				boolean isOnline = NetworkUtils.isOnline();
				// With the service connected, each item is reconciled against playback; without
				// it, only stale entries are removed.
				if (activity.audioService != null) {
					boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isActive) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int playlistSize = activity.playlist.size();
					changed = false;
					// Cancellation is checked before each item, so the cancel in onStop ends the
					// loop early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.file;
							boolean isCurrentItem;
							if (currentItem != null && item.file != null && currentItem.file != null) {
								// File keys are compared after normalizeKey, ignoring case.
								isCurrentItem = AudioItem.normalizeKey(item.file).equalsIgnoreCase(AudioItem.normalizeKey(currentItem.file));
							} else {
								isCurrentItem = false;
							}

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cached = activity.audioCacheService.getItem(uri);
								// A removable entry is dropped when storage is not ready or its
								// cached file is gone.
								if (cached.removable && !(isStorageReady && activity.isCachedFile(uri))) {
									activity.audioCacheService.removeItem(uri, false);
									changed = true;
								}

								CacheItem.CacheStatus status = cached.status;
								// While online, queued entries for cacheable non-stream items
								// start downloading. A PLAYING or STREAMING mark on anything other
								// than the active current track is reset to STOPPED.
								if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.audioCacheService.download(item.file, false, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!isActive || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The active current item is marked STREAMING, PLAYING or PAUSED from
							// the service's state; a stopped service leaves its mark as it is.
							if (isActive && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int playlistSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.file;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).removable
									&& !(isStorageReady && activity.isCachedFile(uri))) {
								activity.audioCacheService.removeItem(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
