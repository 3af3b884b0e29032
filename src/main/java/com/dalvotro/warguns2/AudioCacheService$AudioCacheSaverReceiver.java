package com.dalvotro.warguns2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes saves started by the service. Results for any file other than savingFileName are
 * ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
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
