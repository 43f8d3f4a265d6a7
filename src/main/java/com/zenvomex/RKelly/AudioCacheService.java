/*
 * Keeps an in-memory audio cache and hands downloading, saving and loading to separate helper
 * services, whose replies come back as broadcasts to three inner receivers. The service then
 * updates the cache and sends its own broadcasts for clients. The receivers, the request methods
 * and onDestroy share the cache reference, the saving and loading flags with their file names,
 * savedFileName and pendingLoadFileName. onCreate must run first, because it registers the
 * receivers and the cache listener. A load asked for during a save waits until the saver replies.
 * onDestroy saves to the last loaded file and then drops the cache, so every CacheStore method
 * guards against a null cache.
 */
package com.zenvomex.RKelly;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zenvomex.RKelly.CacheItem.CacheStatus;
import com.zenvomex.RKelly.CacheStore.CacheListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to the cache field, so bound clients can use the
 * service itself as a store.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Actions understood by onStartCommand; START and SET_ITEM do nothing there beyond getting the
	 * service started.
	 */
	private static final String ACTION_START = "com.zenvomex.RKelly.AudioCache.action.START";
	
	private static final String ACTION_SAVE_CACHE = "com.zenvomex.RKelly.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.zenvomex.RKelly.AudioCache.action.LOAD_CACHE";
	
	private static final String ACTION_SET_ITEM = "com.zenvomex.RKelly.AudioCache.action.SET_ITEM";
	
	private static final String ACTION_DOWNLOAD = "com.zenvomex.RKelly.AudioCache.action.DOWNLOAD";

	private static final String ACTION_DELETE = "com.zenvomex.RKelly.AudioCache.action.DELETE";
	
	/**
	 * Used by save and load requests whose intent has no filename extra or an empty one.
	 */
	private static final String DEFAULT_FILENAME = "com.zenvomex.RKelly_cache.dat";
	
	/**
	 * Extra keys are used both when building intents for the helper services and when reading
	 * their replies, so both sides must use the same strings.
	 */
	private static final String EXTRA_FROM_URI = "com.zenvomex.RKelly.extra.FROM_URI";

	private static final String EXTRA_TO_PATH = "com.zenvomex.RKelly.extra.TO_PATH";
	
	private static final String EXTRA_FILENAME = "com.zenvomex.RKelly.extra.FILENAME";

	private static final String EXTRA_AUTOPLAY = "com.zenvomex.RKelly.extra.AUTOPLAY";

	private static final String EXTRA_OVERWRITE = "com.zenvomex.RKelly.extra.OVERWRITE";
	
	private static final String EXTRA_ACCEPT_HEADER = "com.zenvomex.RKelly.extra.ACCEPT_HEADER";
	
	private static final String EXTRA_FILE = "com.zenvomex.RKelly.extra.FILE";
	private static final String EXTRA_ERROR_MESSAGE = "com.zenvomex.RKelly.extra.ERROR_MESSAGE";

	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenvomex.RKelly.extra.UNACCEPTABLE_MIME_TYPES";
	
	private static final String EXTRA_AUDIO_CACHE = "com.zenvomex.RKelly.extra.AUDIO_CACHE";
	
	private static final String EXTRA_STATUS = "com.zenvomex.RKelly.extra.STATUS";

	/**
	 * Actions this service broadcasts to its clients, each sent with the default category.
	 */
	private static final String BROADCAST_STATUS_CHANGE = "com.zenvomex.RKelly.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_DOWNLOADING = "com.zenvomex.RKelly.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.zenvomex.RKelly.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.zenvomex.RKelly.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.zenvomex.RKelly.AudioCache.broadcast.ERROR";
	
	private static final String BROADCAST_DELETED = "com.zenvomex.RKelly.AudioCache.broadcast.DELETED";
	
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.zenvomex.RKelly.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	private static final String BROADCAST_SAVED = "com.zenvomex.RKelly.AudioCache.broadcast.SAVED";
	
	private static final String BROADCAST_LOADED = "com.zenvomex.RKelly.AudioCache.broadcast.LOADED";
	
	/**
	 * The three prefixes are the same string, so the reply actions differ only in their class-name
	 * segment, for example FileDownloader.broadcast.ERROR against AudioCacheSaver.broadcast.ERROR.
	 */
	private static final String ACTION_IN_FILE_DOWNLOADER = "com.zenvomex.RKelly.";
	
	private static final String ACTION_DOWNLOADING = ACTION_IN_FILE_DOWNLOADER + "FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADED = ACTION_IN_FILE_DOWNLOADER + "FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWN_CANCELLED = ACTION_IN_FILE_DOWNLOADER + "FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_DOWN_ERROR = ACTION_IN_FILE_DOWNLOADER + "FileDownloader.broadcast.ERROR";
    	
	private static final String ACTION_IN_CACHE_SAVER = "com.zenvomex.RKelly.";
	
	private static final String ACTION_SAVED = ACTION_IN_CACHE_SAVER + "AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_SAVE_CANCELLED = ACTION_IN_CACHE_SAVER + "AudioCacheSaver.broadcast.CANCELLED";
	private static final String ACTION_SAVE_ERROR = ACTION_IN_CACHE_SAVER + "AudioCacheSaver.broadcast.ERROR";
	
	private static final String ACTION_IN_CACHE_LOADER = "com.zenvomex.RKelly.";

	private static final String ACTION_LOADED = ACTION_IN_CACHE_LOADER + "AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_LOAD_CANCELLED = ACTION_IN_CACHE_LOADER + "AudioCacheLoader.broadcast.CANCELLED";
	private static final String ACTION_LOAD_ERROR = ACTION_IN_CACHE_LOADER + "AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * Maps FileDownloader replies onto cache status and relays them as this service's own
	 * broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {

		    final String action = intent.getAction();
		    if( ACTION_DOWNLOADING.equals(action) ) {
		    	// ...React on Downloading file ...
		    	final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		    	// Replies with a missing or empty uri, or for a uri that has no cache entry, are
		    	// dropped without any broadcast.
		    	if ( uri != null && uri.length() > 0 ) {
		    		if ( cache.hasItem(uri) ) {
		    			final String path = intent.getStringExtra(EXTRA_TO_PATH);
		    			cache.setStatus( uri, CacheStatus.DOWNLOADING );
		    			broadcastDownloading( uri, path );
		    		} // item exists
		    	} // uri !empty
		    } // downloading
		    // This chain starts with a plain if, not else if, but the actions are distinct
		    // strings, so at most one branch runs for an intent.
		    if( ACTION_DOWNLOADED.equals(action) ) {
		    	// ...React on Downloaded file...
		    	final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( uri != null && uri.length() > 0 ) {
		    		if ( cache.hasItem(uri) ) {
		    			final String path = intent.getStringExtra(EXTRA_TO_PATH);
		    			// The entry is flagged as downloaded before its status moves to
		    			// DOWNLOADED.
		    			cache.setDownloaded( uri, true );
		    			cache.setStatus( uri, CacheStatus.DOWNLOADED );
		    			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		    			broadcastDownloaded( uri, path, autoplay );
		    		} // item exists
		    	} // uri !empty
		    } // downloaded
		    else if( ACTION_DOWN_CANCELLED.equals(action) ) {
		    	// ...React on Cancelled download...
		    	final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( uri != null && uri.length() > 0 ) {
			    	if ( cache.hasItem(uri) ) {
			    		cache.setStatus( uri, CacheStatus.CANCELLED );
			    	}
		    	}
		    } // cancelled
		    else if( ACTION_DOWN_ERROR.equals(action) ) {
		    	// ...React on Error while download...
		    	final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		    	if ( uri != null && uri.length() > 0 ) {
		    		if ( cache.hasItem(uri) ) {
		    			cache.setStatus( uri, CacheStatus.ERROR );
				    	final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				    	// With a non-empty message the error broadcast carries only that message;
				    	// without one it carries an empty EXTRA_FILE. The uri is not sent in
				    	// either case.
				    	if ( message != null && message.length() > 0 ) {
				    		broadcastError(message);
				    	}
				    	else {
				    		broadcastError();
				    	}
		    		}
		    	}
		    } // error
	    }

	}

	/**
	 * Handles AudioCacheLoader replies; only a successful load replaces the cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if( ACTION_LOADED.equals(action) ) {
		    	// ...React on Loaded cache...
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Only the reply for the file being loaded now is taken. A reply for an earlier
		    	// load that a later request replaced is ignored.
		    	if ( filename != null && filename.equals(loadingFileName) ) {
		    		// Remembered so that onDestroy saves the cache back to the file it came from.
		    		savedFileName = filename;
		    		// The whole store is swapped for the map read from the parcel, so the old
		    		// map's listener does not come along and is attached again below.
		    		cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		    		// If this file was also waiting as a deferred load, that request is now
		    		// satisfied.
		    		if ( filename.equals(pendingLoadFileName) ) {
		    			pendingLoadFileName = "";
		    		}
		    		// Same forwarding as in onCreate: every status change is broadcast first and
		    		// then passed to the outside listener, if one is set.
		    		cache.setListener(new CacheListener() {
	        			@Override
	        			public void onStatusChanged( String uri, CacheStatus status ) {
	        				broadcastStatusChange( uri, status );
	        				if ( listener != null ) {
	        					listener.onStatusChanged( uri, status );
	        				}
	        			}
	        		});
		    		broadcastLoaded( filename );
		    		// Clearing loadingFileName lets a later request for the same file start a new
		    		// load.
		    		loading = false;
		    		loadingFileName = "";
		    	} // supposed not empty
		    } // loaded
		    else if( ACTION_LOAD_CANCELLED.equals(action) ) {
		    	// ...React on Cancelled load...
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(loadingFileName) ) {
		    		broadcastCancelled( filename );	
		    		loading = false;
		    		loadingFileName = "";
		    	} // supposed not empty	    	
		    } // cancelled
		    else if( ACTION_LOAD_ERROR.equals(action) ) {
		    	// ...React on Error while loading...
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(loadingFileName) ) {
			    	broadcastError();
			    	loading = false;
			    	loadingFileName = "";
		    	}
		    } // error
	    }

	}

	/**
	 * Handles AudioCacheSaver replies. Saved, cancelled and error each end the save and then start
	 * any load that was deferred.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if( ACTION_SAVED.equals(action) ) {
		    	// ...React on Saved cache...
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Replies whose name is not the current savingFileName are ignored, for example
		    	// those of a save replaced by a newer one under another name.
		    	if ( filename != null && filename.equals(savingFileName) ) {
		    		broadcastSaved( filename );
		    		saving = false;
		    		savingFileName = "";
		    		// saving is cleared first, so loadCache starts the deferred load here instead
		    		// of parking it in pendingLoadFileName again.
		    		if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
		    			loadCache( pendingLoadFileName );
		    			pendingLoadFileName = "";
		    		}
		    	} // supposed not empty
		    } // saved
		    else if( ACTION_SAVE_CANCELLED.equals(action) ) {
		    	// ...React on Cancelled save...
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(savingFileName) ) {
		    		broadcastCancelled( filename );
		    		saving = false;
		    		savingFileName = "";
		    		if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
		    			loadCache( pendingLoadFileName );
		    			pendingLoadFileName = "";
		    		}		    		
		    	} // supposed not empty	    	
		    } // cancelled
		    else if( ACTION_SAVE_ERROR.equals(action) ) {
		    	// ...React on Error while saving...
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	if ( filename != null && filename.equals(savingFileName) ) {
			    	broadcastError();
			    	saving = false;
			    	savingFileName = "";
			    	if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
		    			loadCache( pendingLoadFileName );
		    			pendingLoadFileName = "";
		    		}		    		
		    	}
		    } // error
	    }

	}

	/**
	 * Name of the last file loaded successfully. While it is empty, the save in onDestroy does
	 * nothing.
	 */
	String savedFileName = "";
	
	/**
	 * Holds at most one load asked for during a save; a newer request overwrites it. Empty means
	 * none is waiting.
	 */
	String pendingLoadFileName = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name given to the save in progress, or empty when idle. A save request with this same name
	 * is ignored.
	 */
	private String savingFileName;
	private boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFileName;
	
	/**
	 * Replaced by each successful load and set to null in onDestroy.
	 */
	CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	/**
	 * Outside listener, set through setListener; it is called after the status broadcast.
	 */
	private CacheListener listener;
	
	@Override
	public void onCreate()
	{
		// A null cache or the AudioCacheMap.EMPTY placeholder is replaced by a new map before the
		// listener is attached.
		if ( cache == null ||
		     cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap();
		}
		// Each status change reported by the cache becomes a STATUS_CHANGE broadcast and is also
		// passed to the outside listener.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged( String uri, CacheStatus status ) {
				broadcastStatusChange( uri, status );
				if ( listener != null ) {
					listener.onStatusChanged( uri, status );
				}
			}
		});
		// Each receiver is registered only while its field is null; onDestroy unregisters it and
		// sets the field back to null.
		if ( downloaderReceiver == null ) {
			final IntentFilter intentFilter = new IntentFilter( ACTION_DOWNLOADED );
		    intentFilter.addAction(ACTION_DOWNLOADING);
		    intentFilter.addAction(ACTION_DOWN_CANCELLED);
		    intentFilter.addAction(ACTION_DOWN_ERROR);
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
		    	registerPrivateReceiver( downloaderReceiver, intentFilter );
			}
		}
		if ( saverReceiver == null ) {
			final IntentFilter intentFilter = new IntentFilter( ACTION_SAVED );
		    intentFilter.addAction(ACTION_SAVE_CANCELLED);
		    intentFilter.addAction(ACTION_SAVE_ERROR);
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {		
		    	registerPrivateReceiver( saverReceiver, intentFilter );
		    	// A save or load started before the receiver existed could not be matched, so the
		    	// state starts out idle.
		    	saving = false;
		    	savingFileName = "";
			}
		}
		if ( loaderReceiver == null ) {
			final IntentFilter intentFilter = new IntentFilter( ACTION_LOADED );
		    intentFilter.addAction(ACTION_LOAD_CANCELLED);
		    intentFilter.addAction(ACTION_LOAD_ERROR);
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {		
		    	registerPrivateReceiver( loaderReceiver, intentFilter );
		    	loading = false;
		    	loadingFileName = "";
			}
		}		
	}

	/**
	 * From TIRAMISU on, the receiver is registered as not exported, so broadcasts sent by other
	 * apps are not delivered to it; older platforms use the plain two-argument form.
	 */
	private void registerPrivateReceiver( final BroadcastReceiver receiver, final IntentFilter filter )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		}
		else {
			registerReceiver( receiver, filter );
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
	    if (action.equals(ACTION_START)) {
	    	// nothing to do
		}
	    else if ( action.equals(ACTION_SAVE_CACHE ) ) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// For example, a SAVE_CACHE intent without EXTRA_FILENAME saves to DEFAULT_FILENAME.
			if( filename == null || filename.length() == 0 ) {
				filename = DEFAULT_FILENAME;
			}
			saveCache( filename );
		}
	    else if ( action.equals(ACTION_LOAD_CACHE) ) {
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			if( filename == null || filename.length() == 0 ) {
				filename = DEFAULT_FILENAME;
			}
			loadCache( filename );
		}
	    else if ( action.equals(ACTION_SET_ITEM) ) {
	    	// nothing to do
		}
	    else if ( action.equals(ACTION_DOWNLOAD) ) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// Both flags default to false when the extra is absent.
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download( uri, overwrite, autoplay );
		}
	    else if ( action.equals(ACTION_DELETE) ) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			delete( uri );
		}
	    // START_NOT_STICKY means the system does not restart the service after killing it unless
	    // start intents are still pending.
	    return Service.START_NOT_STICKY;
	}

	final void saveCache( String filename )
	{
		if ( filename != null && filename.length() > 0 && cache != null ) {
		    // A second request under the same name is ignored while that save runs. A different
		    // name starts another save and takes over savingFileName, so replies for the first
		    // save are then ignored.
		    if( !filename.equals(savingFileName) ) { // not started with this name
		    	Intent saver = new Intent( this, AudioCacheSaver.class );
		    	// The cast requires the store to be an AudioCacheMap, which holds for every value
		    	// assigned to cache here.
		    	saver.putExtra( EXTRA_AUDIO_CACHE, (AudioCacheMap) cache );
		    	saver.putExtra( EXTRA_FILENAME, filename );
		    	// saving is set before the saver starts, so a load requested meanwhile is deferred
		    	// instead of racing the save.
		    	saving = true;
		    	savingFileName = filename;
		    	startService( saver );
		    }
		}
	}
	
	final void loadCache( String filename )
	{
		if ( filename != null && filename.length() > 0 && cache != null ) {
		    // Asking again for the file already being loaded is a no-op until its loaded,
		    // cancelled or error reply clears loadingFileName. While a save runs, the load waits
		    // in pendingLoadFileName for the saver's reply.
		    if( saving ) {
		    	pendingLoadFileName = filename;
		    }
		    else if( !filename.equals(loadingFileName) ) { // not started with this name
		    	Intent loader = new Intent( this, AudioCacheLoader.class );
		    	loader.putExtra( EXTRA_FILENAME, filename );
		    	loading = true;
		    	loadingFileName = filename;
		    	startService( loader );
		    	// This clears a deferred request once it has actually been started.
		    	if ( filename.equals(pendingLoadFileName) ) {
	    			pendingLoadFileName = "";
	    		}
		    }
		}
	}
	
	/**
	 * Returns true when the file is already cached or a download was started. It returns false for
	 * a null cache, an empty uri or no network, and in those cases the status is left as it was.
	 */
	public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
		boolean started = false;
		if ( cache == null || uri == null || uri.length() == 0 ) {
			// invalid input
		}
		else {
			// For example, with overwrite false, a cached uri and a file present at its path, the
			// entry is set to READY and ALREADY_IN_CACHE is broadcast. If the file is missing, a
			// fresh download follows.
			if ( !overwrite &&
				 cache.isCached(uri) ) {
				final String path = cache.getPath(uri);
				if( new File(path).exists() ) {
					cache.setStatus( uri, CacheStatus.READY );
	        		broadcastAlreadyInCache( uri, path, autoplay );
	        		return true;
				}
			}
			// Without network the method returns false; even a cached entry whose file has
			// vanished is left unchanged.
			if( NetworkUtils.isAvailable() ) {
				cache.setStatus( uri, CacheStatus.QUEUED );
				// Creates the cache directory, if needed, before a target path inside it is
				// generated.
				new File(cache.getCacheDirectory()).mkdirs();
				// A new path is generated and stored on every download, and the downloader is sent
				// the stored value.
				String localPath = cache.generatePath(uri);
	            cache.setPath( uri, localPath );
	            final Intent downloader = new Intent( this, FileDownloader.class );
				downloader.putExtra( EXTRA_FROM_URI, uri );
				downloader.putExtra( EXTRA_TO_PATH, cache.getPath(uri) );
				downloader.putExtra( EXTRA_ACCEPT_HEADER, "audio/*" );
				downloader.putExtra( EXTRA_AUTOPLAY, autoplay );
				// The caller's overwrite flag only decides whether the cache check above is
				// skipped; the downloader itself always receives false.
				downloader.putExtra( EXTRA_OVERWRITE, false );
				final ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloader.putStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable );
				startService( downloader );
				started = true;
			}
		}
		return started;
	}
	
	/**
	 * Returns true whenever the network is available and the uri is cached, including when the
	 * path is empty or the file is already gone. It returns false without network, even though the
	 * deletion itself is local.
	 */
	public final boolean delete( final String uri ) {
		boolean started = false;
		if ( cache != null &&
			 uri != null &&
			 uri.length() > 0 ) {
			if( !NetworkUtils.isAvailable() ) {
				// network not accessible
			}
			else if ( cache.isCached(uri) ) {
				started = true;
    			final String path = cache.getPath(uri);
    			if ( path != null && path.length() > 0 ) {
    				if ( new File(path).exists() ) {
    					// The file is deleted asynchronously, and the outcome arrives in onResult.
    					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Listener() {
      						@Override
      						public void onResult(boolean ok) {
      							// On success the entry stays in the cache with its path but is
      							// marked not downloaded and READY, so a later download fetches it
      							// again. The service's own methods are used, as the cache is null
      							// once the service is destroyed.
      							if ( ok ) {
      								setDownloaded( uri, false );
      								setStatus( uri, CacheStatus.READY );
			    					broadcastDeleted( uri, path );
      							}
      							else {
      								// The error carries the uri and a localized message that
      								// includes the path.
      								broadcastError( uri, getString(R.string.unable_to_delete_file, path ) );
      							}
     						}
    					});
    					task.execute( path );
    				} // file exists
    				else {
    					// The file is already gone, so the entry is only marked not downloaded and
    					// READY, and no broadcast is sent.
    					cache.setDownloaded( uri, false );
      					cache.setStatus( uri, CacheStatus.READY );
    				}
    			} // we have a path
    		} // item cached
		} // cache, uri not null
		return started;
	}

	/**
	 * CacheStore methods from here forward to the current cache. With no cache, after onDestroy,
	 * they return an empty string, CacheItem.empty(), false or CacheStatus.NONE, or do nothing.
	 */
	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem( String uri ) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem( String uri ) {
		return cache != null ? cache.hasItem(uri) : false;
	}

	@Override
	public final boolean isCached(final String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final void setDownloaded(final String uri, final boolean downloaded) {
		if ( cache != null ) {
			cache.setDownloaded( uri, downloaded );
		}
	}
	
	@Override
	public final void setProgress(final String uri, final int progress) {
		if ( cache != null ) {
			cache.setProgress( uri, progress );
		}
	}

	@Override
	public final CacheStatus getStatus(final String uri)  {
		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final void setStatus(final String uri, final CacheStatus status) {
		if( cache != null ) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setStatus(final String uri, int progress, final CacheStatus status)
	{
		if ( cache != null ) {
			cache.setStatus( uri, progress, status );
		}
	}

	@Override
	public final void setPath(String uri, String path) {
		if( cache != null ) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String generatePath(final String uri)
	{
		return cache != null ? cache.generatePath(uri) : "";
	}
	
	@Override
	public final void removeItem(final String uri, final boolean deleteFile) {
		if ( cache != null ) {
			cache.removeItem( uri, deleteFile );
		}
	}

	/**
	 * Stored on the service, not on the cache; the listener attached to the cache forwards to this
	 * field, so it still works after a load swaps the cache.
	 */
	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receivers are unregistered first, so replies to the final save are never handled.
	 */
	@Override
	public void onDestroy()
	{		
		if ( downloaderReceiver != null ) {
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
	    	savingFileName = "";
		}
		if ( loaderReceiver != null ) {
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
	    	loadingFileName = "";
		}
		// savingFileName was just reset, so this save starts even if a save under the same name
		// was running. It must come before cache is set to null, because saveCache does nothing
		// without a cache.
		saveCache(savedFileName);
		if ( cache != null ) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	// - binding - - - - - - - - - - - - - - - - - - - - - - - - - - 
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Bound clients get a binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind( final Intent intent )
	{
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	/**
	 * The status travels as the enum's name() string and the uri under EXTRA_FILE, so receivers
	 * must map the name back to CacheStatus.
	 */
	final void broadcastStatusChange( final String item, final CacheStatus status ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_STATUS_CHANGE );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_STATUS, status.name() );
    	intent.putExtra( EXTRA_FILE, item );
    	AudioCacheService.this.sendBroadcast( intent );
    } 

	final void broadcastCancelled(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_CANCELLED );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FILENAME, filename );
    	AudioCacheService.this.sendBroadcast( intent );
	}
	
	/**
	 * Used for loader and saver errors and for downloader errors without a message; EXTRA_FILE is
	 * an empty string.
	 */
	final void broadcastError() {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_ERROR );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FILE, "" );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	private void broadcastError( final String message ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_ERROR );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_ERROR_MESSAGE, message );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	/**
	 * The only error broadcast that carries both the affected uri and a message; delete uses it.
	 */
	private void broadcastError( final String uri, final String message ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_ERROR );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_ERROR_MESSAGE, message );
    	intent.putExtra( EXTRA_FILE, uri );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	private void broadcastDownloading( final String uri, final String path ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_DOWNLOADING );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FROM_URI, uri );
    	intent.putExtra( EXTRA_TO_PATH, path );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	/**
	 * Carries the autoplay flag from the download request, so clients can decide whether to start
	 * playback.
	 */
	private void broadcastDownloaded( final String uri, final String path, final boolean autoplay ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_DOWNLOADED );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FROM_URI, uri );
    	intent.putExtra( EXTRA_TO_PATH, path );
    	intent.putExtra( EXTRA_AUTOPLAY, autoplay );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	/**
	 * Uses the same extras as DOWNLOADED, so clients can handle both broadcasts the same way.
	 */
	private void broadcastAlreadyInCache( final String uri, final String path, final boolean autoplay ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_ALREADY_IN_CACHE );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FROM_URI, uri );
    	intent.putExtra( EXTRA_TO_PATH, path );
    	intent.putExtra( EXTRA_AUTOPLAY, autoplay );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	private void broadcastDeleted( final String uri, final String path ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_DELETED );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FROM_URI, uri );
    	intent.putExtra( EXTRA_TO_PATH, path );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	/**
	 * Sent only after the new cache is installed and its listener attached.
	 */
	private void broadcastLoaded( final String filename ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_LOADED );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FILENAME, filename );
    	AudioCacheService.this.sendBroadcast( intent );
	}

	/**
	 * The saved file name is echoed so clients can match this reply to their own request.
	 */
	private void broadcastSaved( final String filename ) {
    	final Intent intent = new Intent();
    	intent.setAction( BROADCAST_SAVED );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
    	intent.putExtra( EXTRA_FILENAME, filename );
    	AudioCacheService.this.sendBroadcast( intent );
	}

}
