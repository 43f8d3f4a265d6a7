/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued request at
 * a time, and reports each outcome by broadcast. The playlist lives in a static field that LOAD
 * and a successful EXPAND replace and SAVE reads, so EXPAND and SAVE need one loaded or set
 * beforehand. Every stage goes through setStatus, which keeps the status in a field and in
 * SharedPreferences so other components can poll it through the static helpers. A CANCEL request
 * is acted on in onStartCommand on the main thread, marking the file or expander in use so the
 * worker can see it and report the cancellation.
 */
package com.zenvomex.RKelly;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio136028_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service; it is replaced only by
	 * setPlaylist, a successful LOAD or a successful EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; it is checked after a load and before and after an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value stored under "STATUS" in SharedPreferences; broadcastError reads it from
	 * here.
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

	
	public Audio136028_PlaylistManager() {
		super("Audio136028_PlaylistManager");
	}

	
	static void setPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	static Playlist getPlaylist () {
		return currentPlaylist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	
	@Override
	public void onDestroy() {
		// While saving, the file state is left alone so a write under way is not marked cancelled;
		// otherwise an active read or write is cancelled.
		if (status != ManagerStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.state == Playlist.PlaylistFile.FileState.READING
					||
					playlistFile.state == Playlist.PlaylistFile.FileState.WRITING
					) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		// Only an expander that has not finished is cancelled; a finished one keeps its state.
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
				||
				playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING
				) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier LOAD or EXPAND is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// Queues the intent for onHandleIntent; a CANCEL intent also arrives there, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(ManagerStatus.LOADING);
				final String filename = intent.getStringExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 hours; zero or a negative value turns the
				// age check off in loadPlaylist.
				final long maxPlaylistAge = intent.getLongExtra("com.zenvomex.RKelly.PlaylistManager.extra.MAX_AGE_MILLISECS",
																86400000L);
				if ((filename != null) && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is tested first, so a request cancelled during loading is
					// reported as CANCELLED_LOADING and any result is dropped.
					if (cancelled
						||
						(playlistFile != null && playlistFile.isCancelled())
						||
						(playlistExpander != null && playlistExpander.isCancelled())
						) {
						
						setStatus(ManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* no playlist title */);
					} else if (playlist == null) {
						// A null result without cancellation leaves the reason set by loadPlaylist
						// (NOT_FOUND, STALE or ERROR_LOADING) in the STATUS extra.
						final Intent newIntent = new Intent();
						newIntent.setAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					} else {
						if (playlist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;				// update this service's playlist variable
							newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(ManagerStatus.ERROR_LOADING);
					broadcastError(filename, null /* no playlist title */);
				}
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
				// Taken into a local so a later setPlaylist call cannot change which playlist this
				// expansion works from.
				final Playlist sparsePlaylist = currentPlaylist;
                if (sparsePlaylist != null) {
                    final String playlistTitle = sparsePlaylist.title;
                    // A missing id extra gives 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId
						= intent.getIntExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId
						= intent.getIntExtra("com.zenvomex.RKelly.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId
						= intent.getIntExtra("com.zenvomex.RKelly.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId
						= intent.getIntExtra("com.zenvomex.RKelly.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename
						= intent.getStringExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME");
                    // A null filename is not "" and so passes this test; with the extra true,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding
						= !("".equals(filename))
							&&
							intent.getBooleanExtra("com.zenvomex.RKelly.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist = null;
					
                    if (!cancelled) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field rather than a local so a CANCEL arriving during
							// addTracks can reach it.
							playlistExpander
								= new Playlist.PlaylistExpander(sparsePlaylist.title, sparsePlaylist.source);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Start index, position, flags and mode are copied so the built
                                // playlist keeps the values of the sparse one.
                                expander.startIndex = sparsePlaylist.startIndex;
                                expander.position = sparsePlaylist.position;
                                expander.flags = sparsePlaylist.flags;
                                expander.mode = sparsePlaylist.mode;
                                expandedPlaylist
                                = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
                            }
						}
					}
                    
					// Checked after the work, so a cancel that arrives during addTracks or build
					// wins over any result and the current playlist is kept.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						/*
						 * Cancellation has been requested
						 */
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null /* no filename */, playlistTitle);
					} else {
						// Null here means the resources were unavailable or build returned null.
						if (expandedPlaylist == null) {
							/*
							 * Some error occurred during expansion
							 */
							setStatus(ManagerStatus.ERROR_EXPANDING);
							broadcastError(null /* no filename */, playlistTitle);
						} else {
							setStatus(ManagerStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent newIntent = new Intent();
								newIntent.setAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so a
								// receiver calling getPlaylist already sees the expanded one.
								currentPlaylist = expandedPlaylist;		// update this service's playlist variable
								newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.title);
								sendBroadcast(newIntent);
							}
							
							// Saving follows the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
                } else {
					/*
					 * A playlist wasn't loaded beforehand
					 */
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null /* no filename */, null /* no playlist title */);
                }
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(ManagerStatus.SAVING);
                final String filename = intent.getStringExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
			} else if ("com.zenvomex.RKelly.Audio136028.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	
	
	
	
	/**
	 * Reads the named file and returns a playlist, or null with the status giving the reason:
	 * FRESH on success, STALE, NOT_FOUND or ERROR_LOADING otherwise. On cancellation the status
	 * stays LOADING and the caller reports it.
	 */
	private Playlist loadPlaylist (final String filename, final long maxPlaylistAge) {

		Playlist	playlist
			= null;
		
		// Stored in the field so CANCEL or onDestroy can mark it cancelled during read.
		playlistFile = new Playlist.PlaylistFile();
        
        /*********************************************
         * Read playlist file
         *********************************************/
		if (playlistFile != null) {
			try {
				// The age is measured from the moment reading began.
				final long currentTime = System.currentTimeMillis();
				playlistFile.read(this, filename);
				
				if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.FileState.ERROR)) {
					/*
					 * Cancellation has been requested or some error occurred; the caller reports
					 * a cancellation, an error is stored here
					 */
					if (playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
						setStatus(ManagerStatus.ERROR_LOADING);
					}
					playlist = null;
				} else {
					/*
					 * Check playlist age
					 */
					final long playlistAge = currentTime - playlistFile.timestamp;
					// With the default 86400000 and a timestamp 90000000 ms old, the age exceeds
					// the limit and the result is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					if ((maxPlaylistAge > 0L)
						&&
						((playlistAge < 0L) || (playlistAge > maxPlaylistAge))) {
						setStatus(ManagerStatus.STALE);
						playlist = null;
					} else {
						playlist = new Playlist(playlistFile, this);
						setStatus(ManagerStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ManagerStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	
	
	
	
	/**
	 * Writes the playlist to an app-private file of the given name, replacing its contents, and
	 * always ends with either a PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
        // Starts true so a null playlist or a null or empty filename falls through to the error
        // path without touching storage.
        boolean errorCondition = true;
        
        if (playlist != null && filename != null && !("".equals(filename))) {
        	setStatus(ManagerStatus.SAVING);
        	playlistFile = new Playlist.PlaylistFile(playlist);
        	
        	if (playlistFile != null) {
        		DataOutputStream out = null;
        		playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
        		
                try {
                    out
						= new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
        			playlistFile.write(out);
        			playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
        			errorCondition = false;
                } catch (IOException e) {
                	playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
                	e.printStackTrace();
                	errorCondition = true;
                } finally {
        			// Flushing and closing in finally pushes buffered bytes out even after a
        			// failed write; a failure here also turns a success into ERROR_SAVING, since
        			// buffered data may not have reached the file.
        			if (out != null) {
        				try {
	                		out.flush();
	                		out.close();
	                	} catch (IOException e) {
	                		e.printStackTrace();
	                		errorCondition = true;
	                	}
        			}
        		}
        	}
        }
        
        if (errorCondition) {
			setStatus(ManagerStatus.ERROR_SAVING);
        	broadcastError(filename, null /* no playlist title */);
        } else {
        	setStatus(ManagerStatus.SAVED);
        	final Intent newIntent = new Intent();
			newIntent.setAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(newIntent);
        }
	}

	
	
	
	/**
	 * Updates the field and the stored copy; commit writes synchronously, so getStatus called
	 * right after this returns sees the new value.
	 */
	private void setStatus (final ManagerStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.zenvomex.RKelly.Audio136028.PlaylistManager", MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		if ((sp != null) && ((editor = sp.edit()) != null)) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	
	
	/**
	 * Returns UNKNOWN when nothing was stored; a stored name matching no ManagerStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static ManagerStatus getStatus (final ContextWrapper ctx) {
		ManagerStatus	status
			= ManagerStatus.UNKNOWN;
		
		final SharedPreferences sp
			= ctx.getSharedPreferences("com.zenvomex.RKelly.Audio136028.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status
					= ManagerStatus.valueOf(
						sp.getString("STATUS", ManagerStatus.UNKNOWN.name()));
			}
		}
			
		return status;
	}

	
	static boolean isExpanding (final ContextWrapper ctx) {
		return getStatus(ctx) == ManagerStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding (final ContextWrapper ctx) {
		final ManagerStatus status = getStatus(ctx);
		return (status == ManagerStatus.LOADING)
			||
			(status == ManagerStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding (final ContextWrapper ctx) {
		final ManagerStatus status = getStatus(ctx);
		return (status == ManagerStatus.SAVING)
			||
			(status == ManagerStatus.EXPANDING);
	}

	
	
	/**
	 * The STATUS extra comes from the status field, so callers set the status before calling this;
	 * null arguments leave their extras out.
	 */
	private void broadcastError (final String filename, final String playlistTitle) {
		final Intent newIntent = new Intent();
		newIntent.setAction("com.zenvomex.RKelly.Audio136028.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistTitle != null) {
			newIntent.putExtra("com.zenvomex.RKelly.PlaylistManager.extra.PLAYLIST_ID", playlistTitle);
		}
		sendBroadcast(newIntent);
	}
	
}
