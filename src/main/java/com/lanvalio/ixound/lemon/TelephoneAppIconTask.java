/*
 * Searches the installed launcher activities for a known dialer and, if one is found, publishes
 * its ResolveInfo to LemonDataExchange. The query runs in doInBackground, and the match is handed
 * over through mInfo to onPostExecute.
 */
package com.lanvalio.ixound.lemon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.List;

public class TelephoneAppIconTask extends AsyncTask<Void, String, Boolean> {
	
	/**
	 * Written on the background thread; read in onPostExecute only when the result is true.
	 */
	ResolveInfo mInfo;
	Context mContext;

	public TelephoneAppIconTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... param) {
		boolean result = false;

        /*Create an Intent of launcher activities*/
        Intent phoneIntent = new Intent(Intent.ACTION_MAIN, null);
        phoneIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageManager = mContext.getPackageManager();
        if( packageManager != null ){
        	//get the list of all launcher activities, then look for the dialer
        	List<ResolveInfo> mApps = packageManager.queryIntentActivities(phoneIntent, 0);
        	 
        	// The first launcher activity whose class name equals either dialer name wins; the
        	// order is whatever PackageManager returns.
        	for (ResolveInfo resolveInfo : mApps) {
        		if(resolveInfo.activityInfo != null) {
        			if(NVXUtils.safeEquals(resolveInfo.activityInfo.name, "com.android.contacts.activities.DialtactsActivity")) {
        				result = true;
        				mInfo = resolveInfo;
        				break;
        			} else if(NVXUtils.safeEquals(resolveInfo.activityInfo.name, "com.google.android.dialer.extensions.GoogleDialtactsActivity")) {
        				result = true;
        				mInfo = resolveInfo;
        				break;
        			}
        		}
        	}
        }
        return result;
	}
	
	@Override
	protected void onProgressUpdate(final String... info) {
	}
	
	@Override
	protected void onCancelled() {
	}
	
	@Override
	protected void onPostExecute(final Boolean result) {
		// When no dialer was found, nothing is published and the earlier telephoneAppInfo stays.
		if(result) {
			LemonDataExchange.getDefault().telephoneAppInfo =  mInfo;
		}
	}
}
