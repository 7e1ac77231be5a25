/*
 * Started service whose single background thread calls AppState.trySynchronize, waiting 30 seconds
 * between calls while it returns true. When the loop ends, the thread clears its own reference and
 * stops the service. A start while the thread exists only logs. onDestroy interrupts the thread,
 * and the loop ends at its next check.
 */
package com.miretra.mea2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.SynchronizeException;

public class DataSynchronizer extends Service {
	
	public static final String TAG = DataSynchronizer.class.getCanonicalName();
	
	/**
	 * Non-null while a sync loop is running. onStartCommand uses it to ignore repeated starts, and
	 * the thread resets it on exit.
	 */
	Thread syncThread = null;
	
	Handler handler = new Handler(Looper.getMainLooper());
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		if (syncThread != null) {
			// An interrupt during sleep is caught and re-flagged there, so the loop condition
			// still sees it and exits.
			syncThread.interrupt();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (syncThread != null) {
			Log.i(TAG, "Data Synchronization Service is already running");
		} else {

			Log.i(TAG, "Starting Data Synchronization Service");
		
			syncThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					AppState appState = new AppState(DataSynchronizer.this);
					
					boolean updateActive = true;
					
					while(!Thread.interrupted() && updateActive) {
						Log.i(TAG, "Try updating AppData");
						
						try {
							// A thrown exception leaves updateActive true, so a failed attempt is
							// retried after the 30 s pause.
							updateActive = appState.trySynchronize();
						} catch (SynchronizeException se) {
							Log.e(TAG, "Error while synchronizing", se);
						}
						
						if (updateActive) {
							this.sleep(30000);
						}
					}
					
					// Clear the thread that indicates this service is running
					syncThread = null;
					
					// Stops the service from the worker thread once synchronization reports no
					// more updates or the thread is interrupted.
					DataSynchronizer.this.stopSelf();
					Log.i(TAG, "Stopping Data Synchronization Service");
				}
				
				private void sleep(int milliseconds) {
					try {
						Thread.sleep(milliseconds);
					} catch (InterruptedException ie) {
						// Stop sleeping and restore the interrupt flag so the loop ends.
						Thread.currentThread().interrupt();
					}
				}
			});
			syncThread.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
