package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes loads started by AudioCacheService.loadCache. A result whose file name differs from
 * loadingFileName is stale and is ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
