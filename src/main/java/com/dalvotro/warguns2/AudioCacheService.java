package com.dalvotro.warguns2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This service acts as a proxy between the AudioCache and components within the app that need access to it.
 * 
 * Started Intents this service handles:
 * --------------------------------------------------------------------------------------------
 * com.dalvotro.warguns2.AudioCache.action.DOWNLOAD			Downloads an audio file
 * com.dalvotro.warguns2.AudioCache.action.DELETE			Deletes an audio file from the cache
 * com.dalvotro.warguns2.AudioCache.action.SAVE_CACHE		Saves the AudioCache instance
 * com.dalvotro.warguns2.AudioCache.action.LOAD_CACHE		Loads a previously saved AudioCache
 * com.dalvotro.warguns2.AudioCache.action.SET_ITEM			Accepted, but currently has no effect
 * 
 * 
 * Broadcast Intents this service sends out:
 * --------------------------------------------------------------------------------------------
 * com.dalvotro.warguns2.AudioCache.broadcast.ALREADY_IN_CACHE
 * com.dalvotro.warguns2.AudioCache.broadcast.DOWNLOADING
 * com.dalvotro.warguns2.AudioCache.broadcast.DOWNLOADED
 * com.dalvotro.warguns2.AudioCache.broadcast.CANCELLED
 * com.dalvotro.warguns2.AudioCache.broadcast.DELETED
 * com.dalvotro.warguns2.AudioCache.broadcast.STATUS_CHANGE
 * com.dalvotro.warguns2.AudioCache.broadcast.ERROR
 * com.dalvotro.warguns2.AudioCache.broadcast.SAVED
 * com.dalvotro.warguns2.AudioCache.broadcast.LOADED
 *
 */
public class AudioCacheService extends Service implements AudioCache
{	
	// the local cache instance this service uses
	AudioCache cache = new AudioCacheMap();
	/**
	 * Only setListener stores this field. The listener the cache itself reports to is set on the
	 * cache in onCreate and by the loader receiver.
	 */
	CacheListener listener;
	// the name of the cache file we have loaded into the cache
	String cacheFileName = "";
	// if we get a cache load/switch request we want to process when we are finished saving the current cache
	String pendingFileName = "";
	
	// flag indicating we are saving a cache to disk
	boolean saving;
	// the cache file we are saving
	String savingFileName;
	
	// flag indicating we are loading a cache from disk
	boolean loading;
	// the cache file we are loading
	String loadingFileName;
	
	// receivers for tracking background service callbacks
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * The receivers read and clear saving, savingFileName, loading, loadingFileName and
	 * pendingFileName directly, so these fields are state shared between this service and them.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();
	
	/**
	 * Registers a receiver for broadcasts sent by this app's own helper services.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// these broadcasts only come from components within the app
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// From API 33 this flag keeps the receiver from getting broadcasts sent by other apps.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			// Older versions have no overload that takes flags, so the receiver is registered
			// without one.
			registerReceiver(receiver, filter);
		}
	}
	
	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// from uri
		i.putExtra("com.dalvotro.warguns2.extra.FROM_URI", fromUri);
		// to filename
		i.putExtra("com.dalvotro.warguns2.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}
	
	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay)
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// from uri
		i.putExtra("com.dalvotro.warguns2.extra.FROM_URI", fromUri);
		// to filename
		i.putExtra("com.dalvotro.warguns2.extra.TO_PATH", toPath);
		// autoplay?
		i.putExtra("com.dalvotro.warguns2.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}
	
	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// from uri
		i.putExtra("com.dalvotro.warguns2.extra.FROM_URI", fromUri);
		// to filename
		i.putExtra("com.dalvotro.warguns2.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}
	
	/**
	 * The status goes out as the enum constant's name, so a listener can map it back with
	 * CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheStatus status)
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// from uri
		i.putExtra("com.dalvotro.warguns2.extra.FILE", fromUri);
		// status
		i.putExtra("com.dalvotro.warguns2.extra.STATUS", status.name());
		sendBroadcast(i);
	}
	
	/**
	 * Used for both cancelled saves and cancelled loads. The FILENAME extra is the only thing that
	 * tells them apart.
	 */
	final void broadcastCancelled(final String fromUri)
	{
		// broadcast an intent letting listeners know the save or load of the cache file was cancelled
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// passed audio cache filename
		i.putExtra("com.dalvotro.warguns2.extra.FILENAME", fromUri);
		sendBroadcast(i);
	}
	
	/**
	 * The message text travels in the FILE extra, not in ERROR_MESSAGE.
	 */
	final void broadcastFileError(final String errorMessage)
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// the error message is passed as the file extra
		i.putExtra("com.dalvotro.warguns2.extra.FILE", errorMessage);
		sendBroadcast(i);
	}
	
	final void broadcastErrorMessage(final String file, final String errorMessage)
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// error message
		i.putExtra("com.dalvotro.warguns2.extra.ERROR_MESSAGE", errorMessage);
		// affected file
		i.putExtra("com.dalvotro.warguns2.extra.FILE", file);
		sendBroadcast(i);
	}
	
	final void broadcastError()
	{
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// no file is known for this error
		i.putExtra("com.dalvotro.warguns2.extra.FILE", "");
		sendBroadcast(i);
	}
	
	final void broadcastSaved(final String toPath)
	{
		// broadcast an intent letting listeners know we have completed saving the cache file
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// passed audio cache filename
		i.putExtra("com.dalvotro.warguns2.extra.FILENAME", toPath);
		sendBroadcast(i);
	}
	
	final void broadcastLoaded(final String fromPath)
	{
		// broadcast an intent letting listeners know we have completed loading the cache file
		final Intent i = new Intent();
		i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// passed audio cache filename
		i.putExtra("com.dalvotro.warguns2.extra.FILENAME", fromPath);
		sendBroadcast(i);
	}
	
	/**
	 * Returns true when the item is already cached with its file on disk, or when a download was
	 * handed to FileDownloader. Returns false for a null or empty uri, a null cache, or no
	 * connectivity. In the no-connectivity case no status is changed.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		boolean success = true;
		// check that we have a cache instance and a from uri string
		if((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			// reuse the cached file unless an overwrite was requested
			if((overwrite == false) && (cache.isCached(fromUri) == true))
			{
				// get the file path for this uri
				final String filePath = cache.getFilePath(fromUri);
				// check if the file is present
				final File f = new File(filePath);
				// A cached entry whose file is gone from disk falls through and is downloaded
				// again.
				if (f.exists() == true)
				{
					// set the cache item status as ready
					cache.setStatus(fromUri, CacheStatus.READY);
					// broadcast an intent letting listeners know we already have this item in the cache
					final Intent i = new Intent();
					i.setAction("com.dalvotro.warguns2.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// from uri
					i.putExtra("com.dalvotro.warguns2.extra.FROM_URI", fromUri);
					// to filename
					i.putExtra("com.dalvotro.warguns2.extra.TO_PATH", filePath);
					// autoplay handling
					i.putExtra("com.dalvotro.warguns2.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
					return success;
				}
			}
			// start the file download
			// make sure we have the connectivity to perform the request
			if(ConnectivityChecker.isConnected() == true)
			{	
				// set the item as queued
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				// make the cache path
				final File cacheDir = new File(cache.getCachePath());
				// The downloader writes into this directory, so it must exist first. mkdirs does
				// nothing if the directory is already there.
				cacheDir.mkdirs();
				// get the file path for this uri
				final String filePath = cache.createFilePath(fromUri);
				// store the filepath for this item
				cache.setFilePath(fromUri, filePath);
				// initiate the service call to FileDownloader to download the file into our cache directory
				final Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.dalvotro.warguns2.extra.FROM_URI", fromUri);
				// The path is read back from the cache, so the downloader and later getFilePath
				// calls see the same value.
				i.putExtra("com.dalvotro.warguns2.extra.TO_PATH", cache.getFilePath(fromUri));
				i.putExtra("com.dalvotro.warguns2.extra.ACCEPT_HEADER", "audio/*");
				// store autoplay status for use when downloading completes
				i.putExtra("com.dalvotro.warguns2.extra.AUTOPLAY", autoplay);
				i.putExtra("com.dalvotro.warguns2.extra.OVERWRITE", false);
				// Asks the downloader to reject responses of type text/html rather than store them
				// as the audio file.
				ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
				unacceptableMimetypes.add("text/html");
				i.putStringArrayListExtra("com.dalvotro.warguns2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
				startService(i);
				return success;
			}
		}
		return false;
	}
	
	/**
	 * Starts an asynchronous load that the loader receiver finishes. A repeat request for the file
	 * already loading is ignored. A request for a different file replaces loadingFileName, and the
	 * receiver then drops results for the earlier file.
	 */
	final void loadCache(final String fileName)
	{
		// check that we have a filename
		if((fileName != null) && (fileName.length() > 0) && (cache != null))
		{
			// check if we are already loading this cache file
			if(fileName.equals(loadingFileName) == false)
			{
				// initiate the load from disk
				final Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.dalvotro.warguns2.extra.FILENAME", fileName);
				// Set before startService so the receiver can match the result against
				// loadingFileName.
				loading = true;
				loadingFileName = fileName;
				startService(i);
				// double check that we aren't loading the pending cache file
				if(fileName.equals(pendingFileName) == true)
				{
					// reset the pending file name
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * If no cache file has been loaded yet, the new file is loaded directly. Otherwise the current
	 * cache is saved first. The saver receiver then loads pendingFileName once that save ends,
	 * whether it succeeded, was cancelled or failed.
	 */
	public final void switchCache(final String fileName)
	{
		// check that we have a new filename
		if((fileName != null) && (fileName.length() > 0))
		{
			// check if we have loaded a cache from disk yet
			if((cacheFileName == null) || (cacheFileName.length() == 0))
			{
				loadCache(fileName);
			}
			else 
			{
				// only switch if the new file is different from the current file.
				if(fileName.equals(cacheFileName) == false)
				{
					// Must be set before saveCache, so the saver receiver finds it when the save
					// ends.
					pendingFileName = fileName;
					// save the current cache
					saveCache(cacheFileName);
				}
				else
				{
					// Switching to the file already loaded drops any earlier pending switch.
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * A repeat save of the file already being saved is ignored. The cache is sent to
	 * AudioCacheSaver as a parcelable extra, so it must be an AudioCacheMap here or the cast
	 * throws.
	 */
	private void saveCache(final String fileName)
	{
		// check that we have a filename
		if((fileName != null) && (fileName.length() > 0) && (cache != null))
		{
			// check if we are already saving this cache file
			if(fileName.equals(savingFileName) == false)
			{
				// initiate the save to disk
				final Intent i = new Intent(this, AudioCacheSaver.class);
				// use global cache instance
				i.putExtra("com.dalvotro.warguns2.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				i.putExtra("com.dalvotro.warguns2.extra.FILENAME", fileName);
				saving = true;
				savingFileName = fileName;
				startService(i);
			}
		}
	}
	
	/**
	 * Only an item in DOWNLOADING status gets a cancel request. QUEUED items and every other state
	 * are left unchanged.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if(cache != null)
		{
			// check that we have a from uri string
			if((fromUri != null) && (fromUri.length() > 0))
			{
				// check the current status of this cache item
				final CacheStatus status = cache.getStatus(fromUri);
				if(status != CacheStatus.QUEUED)
				{
					if(status == CacheStatus.DOWNLOADING)
					{
						final Intent i = new Intent("com.dalvotro.warguns2.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
						i.putExtra("com.dalvotro.warguns2.extra.FROM_URI", fromUri);
						startService(i);
					}
				}
			}
		}
	}
	
	/**
	 * Needs a cache, a non-empty uri, connectivity and an item marked as cached, or it returns
	 * false. Once those hold it returns true, even when the item has no file path and nothing is
	 * done.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		boolean success = true;
		// check that we have a cache instance and a from uri string
		if((cache != null) && (fromUri != null) && (fromUri.length() > 0) && (ConnectivityChecker.isConnected() == true) && 
				(cache.isCached(fromUri) == true))
		{
			final String filePath = cache.getFilePath(fromUri);
			if((filePath != null) && (filePath.length() > 0))
			{
				// check if we have a local file to remove
				final File f = new File(filePath);
				if(f.exists())
				{
			        // delete the file
			        DeleteCallback callback = new DeleteCallback(this, fromUri, filePath);
			        FileDeleteTask deleteTask = new FileDeleteTask(callback);
			        // Deletion runs in the background. DeleteCallback gets the uri and path so it
			        // can update the item when the task completes.
			        deleteTask.execute(new String[] { filePath } );
				}
				else
				{
					// we don't have a file to delete, simply mark the cache item
					// as not finished and update the status
					cache.setFinished(fromUri, false);
					// The item stays in the cache, marked unfinished and READY, rather than being
					// removed.
					cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
		}
		else
		{
			success = false;
		}
		return success;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this service.
		return new LocalBinder(this);
	}

	@Override
	public void onCreate() 
	{
		// A fresh map replaces a missing or EMPTY cache, so the delegate methods have a live
		// instance.
		if((cache == null) || (cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheChangeListener(this));
		// create the file downloader receiver to monitor other active downloads
        if(downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.dalvotro.warguns2.FileDownloader.broadcast.DOWNLOADED");
            // download handlers for status
            filter.addAction("com.dalvotro.warguns2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvotro.warguns2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvotro.warguns2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null)
            {
            	// Each receiver is registered at most once here. onDestroy unregisters it and sets
            	// it back to null.
            	registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // create the save receiver to monitor other save requests
        if(saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.dalvotro.warguns2.AudioCacheSaver.broadcast.SAVED");
            // save handlers for status
            filter.addAction("com.dalvotro.warguns2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvotro.warguns2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null)
            {
            	registerAppReceiver(saverReceiver, filter);
            	// Save and load state starts cleared whenever its receiver is newly registered, so
            	// a stale file name cannot block the first request.
            	saving = false;
            	savingFileName = "";
            }
        }
        // create the load receiver to monitor other load requests
        if(loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.dalvotro.warguns2.AudioCacheLoader.broadcast.LOADED");
            // load handlers for status
            filter.addAction("com.dalvotro.warguns2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvotro.warguns2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null)
            {
            	registerAppReceiver(loaderReceiver, filter);
            	loading = false;
            	loadingFileName = "";
            }
        }
	}

	@Override
	public void onDestroy() 
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// savingFileName is cleared before the final saveCache below, so that save is not skipped
		// as a duplicate. Its result is no longer received, because this receiver is unregistered
		// by then.
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// save current cache
		saveCache(cacheFileName);
		// The listener is detached before the cache reference is dropped. From here on every
		// delegate method returns its empty value.
		if(cache != null)
		{
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// get the action (command to perform)
		final String action = intent.getAction();
		if(action.equals("com.dalvotro.warguns2.AudioCache.action.START") == true)
		{
			// nothing to do, onCreate has already initialized the service
		}
		else if(action.equals("com.dalvotro.warguns2.AudioCache.action.SAVE_CACHE") == true)
		{
			// we are to save the cache to disk
            // check for the filename
			String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
			// Save and load both fall back to the same default file name when none is given.
			if((fileName == null) || (fileName.length() == 0))
			{
				// use the default filename
				fileName = "com.dalvotro.warguns2_cache.dat";
			}
			// save to disk
			saveCache(fileName);
		}
		else if(action.equals("com.dalvotro.warguns2.AudioCache.action.LOAD_CACHE") == true)
		{
			// we are to load the cache from disk
            // check for the filename
			String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
			if((fileName == null) || (fileName.length() == 0))
			{
				// use the default filename
				fileName = "com.dalvotro.warguns2_cache.dat";
			}
			// load from disk
			loadCache(fileName);
		}
		else if(action.equals("com.dalvotro.warguns2.AudioCache.action.SET_ITEM") == true)
		{
			
		}
		else if(action.equals("com.dalvotro.warguns2.AudioCache.action.DOWNLOAD") == true)
		{
			// we need to perform a download, check the from uri
            final String fromUri = intent.getStringExtra("com.dalvotro.warguns2.extra.FROM_URI");
            // Missing extras mean no overwrite and no autoplay.
            final boolean overwrite = intent.getBooleanExtra("com.dalvotro.warguns2.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalvotro.warguns2.extra.AUTOPLAY", false);
            // initiate the download, will send callbacks as necessary while downloading
            startDownload(fromUri, overwrite, autoplay);
		}
		else if(action.equals("com.dalvotro.warguns2.AudioCache.action.DELETE") == true)
		{
			// we need to perform a deletion, check the from uri
            final String fromUri = intent.getStringExtra("com.dalvotro.warguns2.extra.FROM_URI");
            // initiate the deletion
            deleteItem(fromUri);
		}
		// The system does not recreate this service after killing it unless start intents are
		// still pending.
		return START_NOT_STICKY;
	}
    
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public final CacheItem getItem(String fromUri) 
	{
		// This and every delegate below return an empty or neutral value once onDestroy has set
		// cache to null.
		if(cache != null)
		{
			return cache.getItem(fromUri);
		}
		else
		{
			// no cache, hand back an empty item
			return CacheItem.empty();
		}
	}

	@Override
	public final void setListener(CacheListener listener) 
	{
		this.listener = listener;
	}

	@Override
	public final boolean contains(String fromUri) 
	{
		if(cache != null)
		{
			return cache.contains(fromUri);
		}
		else
		{
			return false;
		}
	}

	@Override
	public final boolean isCached(String fromUri) 
	{
		if(cache != null)
		{
			return cache.isCached(fromUri);
		}
		else
		{
			return false;
		}
	}

	@Override
	public final CacheStatus getStatus(String fromUri) 
	{
		if(cache != null)
		{
			return cache.getStatus(fromUri);
		}
		else
		{
			return CacheStatus.NONE;
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) 
	{
		if(cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}	

	@Override
	public final String getFilePath(String fromUri) 
	{
		if(cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		else
		{
			return "";
		}
	}

	@Override
	public final String createFilePath(String fromUri) 
	{
		if(cache != null)
		{
			return cache.createFilePath(fromUri);
		}
		else
		{
			return "";
		}
	}

	@Override
	public final String getDirectory(String fromUri) 
	{
		if(cache != null)
		{
			return cache.getDirectory(fromUri);
		}
		else
		{
			return "";
		}
	}

	@Override
	public final String getCachePath() 
	{
		if(cache != null)
		{
			return cache.getCachePath();
		}
		else
		{
			return "";
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) 
	{
		if(cache != null)
		{
			cache.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress) 
	{
		if(cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}
	
	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheStatus status) 
	{
		if(cache != null)
		{
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setFinished(String fromUri, boolean finished) 
	{
		if(cache != null)
		{
			cache.setFinished(fromUri, finished);
		}
	}

	/**
	 * Maps FileDownloader broadcasts onto cache item status. Uris the current cache does not contain
	 * are ignored, so once a load replaces the cache, updates for items missing from the new one are
	 * dropped.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dalvotro.warguns2.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalvotro.warguns2.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri) == true))
				{
					String filePath = intent.getStringExtra("com.dalvotro.warguns2.extra.TO_PATH");
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, filePath);
				}
			}
			if("com.dalvotro.warguns2.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalvotro.warguns2.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri) == true))
				{
					String filePath = intent.getStringExtra("com.dalvotro.warguns2.extra.TO_PATH");
					// Finished is set before the status, so the item is already finished when its
					// status becomes DOWNLOADED.
					service.cache.setFinished(fromUri, true);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					// startDownload put autoplay in the download request. Here it is read from the
					// downloader's broadcast and is false if absent.
					boolean autoplay = intent.getBooleanExtra("com.dalvotro.warguns2.extra.AUTOPLAY", false);

					service.broadcastDownloaded(fromUri, filePath, autoplay);
				}
			}
			else if ("com.dalvotro.warguns2.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalvotro.warguns2.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri) == true))
				{
					// Only the item status changes here. No AudioCache broadcast is sent from this
					// branch.
					service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			}
			else if ("com.dalvotro.warguns2.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.dalvotro.warguns2.extra.FROM_URI");
				if((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri) == true))
				{
					service.cache.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.dalvotro.warguns2.extra.ERROR_MESSAGE");
					// With a message, broadcastFileError puts the text in the FILE extra. Without one,
					// FILE is sent empty.
					if((errorMessage != null) && (errorMessage.length() > 0))
					{
						service.broadcastFileError(errorMessage);
					}
					else
					{
						service.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Finishes saves started by the service. Results for any file other than savingFileName are
	 * ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dalvotro.warguns2.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
				if((fileName == null) || (fileName.equals(this.service.savingFileName) == false))
					return;
			
				this.service.broadcastSaved(fileName);
				this.service.saving = false;
				this.service.savingFileName = "";
				if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0))
				{
					this.service.loadCache(this.service.pendingFileName);

					// loadCache already clears pendingFileName when it matches. This line also clears
					// it when loadCache skipped the file because it was already loading.
					this.service.pendingFileName = "";
				}
			}
			else if ("com.dalvotro.warguns2.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
				if((fileName == null) || (!fileName.equals(this.service.savingFileName)))
					return;

				this.service.broadcastCancelled(fileName);
				this.service.saving = false;
				this.service.savingFileName = "";
				// The pending load still runs on cancel and on error, so a switch ends on the new file
				// even when the old cache was not written.
				if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0))
				{
					this.service.loadCache(this.service.pendingFileName);

					this.service.pendingFileName = "";
				}
			}
			else if ("com.dalvotro.warguns2.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
				if((fileName == null) || (!fileName.equals(this.service.savingFileName)))
					return;

				this.service.broadcastError();
				this.service.saving = false;
				this.service.savingFileName = "";
				if ((this.service.pendingFileName != null) && (this.service.pendingFileName.length() > 0))
				{
					this.service.loadCache(this.service.pendingFileName);

					this.service.pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Finishes loads started by AudioCacheService.loadCache. A result whose file name differs from
	 * loadingFileName is stale and is ignored.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dalvotro.warguns2.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
				if((fileName == null) || (fileName.equals(this.service.loadingFileName) == false))
					return;
			
				this.service.cacheFileName = fileName;
				// The loaded map replaces the service's cache outright. Cancelled or failed loads keep
				// the previous cache and cacheFileName.
				this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.dalvotro.warguns2.extra.AUDIO_CACHE"));
			
				if (fileName.equals(this.service.pendingFileName)) {
					this.service.pendingFileName = "";
				}
			
				// the cache object was replaced, so the listener has to be attached again
				this.service.cache.setListener(new CacheMapListener(this));
			
				this.service.broadcastLoaded(fileName);
				this.service.loading = false;
				this.service.loadingFileName = "";
			}
			else if("com.dalvotro.warguns2.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
				if((fileName == null) || (!fileName.equals(this.service.loadingFileName)))
					return;
			
				this.service.broadcastCancelled(fileName);
				this.service.loading = false;
				this.service.loadingFileName = "";
			}
			else if("com.dalvotro.warguns2.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvotro.warguns2.extra.FILENAME");
				if((fileName == null) || (!fileName.equals(this.service.loadingFileName)))
					return;
			
				this.service.broadcastError();
				this.service.loading = false;
				this.service.loadingFileName = "";
			}
		}
	}
}
