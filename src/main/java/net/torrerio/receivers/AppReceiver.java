/*
 * Handles package broadcasts while package tracking is enabled. Each event is logged through
 * PackageEventTracker. An install evicts a matching app from TorrerioService.appStats and deletes
 * its APP_INFO rows, and a removal drops the package from TorrerioService.licenseKeys. Any
 * exception is swallowed.
 */
package net.torrerio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;

import net.torrerio.common.AppIdentity;
import net.torrerio.database.AppDatabase;
import net.torrerio.core.AppUsageHolder;
import net.torrerio.manager.PackageEventTracker;
import net.torrerio.service.TorrerioService;

public class AppReceiver extends BroadcastReceiver {
	private Context appContext;

	@Override
	public void onReceive(Context context, Intent intent) {         
		if(!net.torrerio.manager.ConfigManager.getInstance().packageTrackingEnabled)return;
		// Proceeds only for PACKAGE_REPLACED or for broadcasts not flagged as replacing, so the
		// ADDED and REMOVED broadcasts sent during an update are skipped.
		if(!(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) || !(intent.getBooleanExtra(Intent.EXTRA_REPLACING,false))))return;
		appContext = context;
		try {
			String dataString = intent.getDataString();
			String action = intent.getAction();
			if(dataString==null||action==null)return;

			// For example, package:com.example.app becomes com.example.app.
			String packageName = dataString.replace("package:","");
			PackageEventTracker.trackEvent(context, action, packageName);

			switch (action) {
			case (Intent.ACTION_PACKAGE_ADDED):
				//break once an app is detected/installed
				ApplicationInfo app = appContext.getPackageManager().getApplicationInfo(packageName, 0);
				// Stays 0 if no info is returned; an unknown package throws instead, and the outer
				// catch absorbs it.
				int uid =0;
				if(app!=null){
					uid =app.uid;
				}
				for(AppUsageHolder holder:TorrerioService.appStats.values()){
					AppIdentity identity = holder.getIdentity();
					int uid2 = identity.getUid();
					if(identity.getPackageName().equalsIgnoreCase(packageName)||uid2==uid){
						// Drops the entry keyed by the matched uid and deletes its APP_INFO rows
						// by package name; the loop stops at the first match, right after the map
						// changes.
						TorrerioService.appStats.remove(uid2);
						AppDatabase appDatabase = AppDatabase.getInstance(appContext);
						String appPackageName = identity.getPackageName();
						SQLiteDatabase writableDatabase = appDatabase.getWritableDatabase();
						if(writableDatabase.isOpen()){
							writableDatabase.delete("APP_INFO", "UID_NAME=?", new String[]{appPackageName});
						}
						break;
					}
				}

				break;
			case (Intent.ACTION_PACKAGE_REMOVED):
				if(TorrerioService.licenseKeys.containsKey(packageName))
					TorrerioService.licenseKeys.remove(packageName);
				break;
			}

		} catch (Exception ignore) {}
	}


}
