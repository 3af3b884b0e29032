package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache item status. Uris the current cache does not contain
 * are ignored, so once a load replaces the cache, updates for items missing from the new one are
 * dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
