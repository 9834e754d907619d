/*
 * Classifies the current launch as a first install, the first launch after a version code
 * increase, or a normal launch. It does this by comparing the package's version code with the one
 * saved in default shared preferences, then saving the current code. AppStartSetup must run first,
 * because it supplies the context and preferences that checkAppStart reads. The result is cached
 * in a static field, so it is worked out once per process and later calls on any instance return
 * it.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppStartChecker {
	public enum AppStart {
		FIRST_TIME, FIRST_TIME_VERSION, NORMAL;
	}

	private static final String LAST_APP_VERSION = "last_app_version";
	private SharedPreferences sharedPreferences;
	private Context context;
	/**
	 * Shared by all instances; it stays null when the package lookup fails, so a later call tries
	 * the lookup again.
	 */
	private static AppStart appStart = null;

	public void AppStartSetup(Context c) {
		context = c;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
	}

	/**
	 * Compares the current app version code with the one stored on the last start
	 * and remembers the current one.
	 * 
	 * @return the kind of start, or null if the version could not be determined
	 */
	public AppStart checkAppStart() {
		if (appStart == null) {
			PackageInfo pInfo;
			try {
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				// -1 is the default when no version has been saved yet, which the two-argument
				// overload reads as a first start.
				int lastVersionCode = sharedPreferences.getInt(
						LAST_APP_VERSION, -1);
				int currentVersionCode = pInfo.versionCode;
				// The cached result is computed before the new code is saved, so the comparison
				// still sees the previous launch's value.
				appStart = checkAppStart(currentVersionCode, lastVersionCode);
				// Update version in preferences
				sharedPreferences.edit()
						.putInt(LAST_APP_VERSION, currentVersionCode).commit();
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("APP START LOG",
						"Unable to determine current app version from pacakge manager. Defenisvely assuming normal app start.");
			}
		}
		return appStart;
	}

	/**
	 * Example: last 5 and current 6 give FIRST_TIME_VERSION; last 7 and current 6 log a warning
	 * and give NORMAL; equal codes give NORMAL.
	 */
	public AppStart checkAppStart(int currentVersionCode, int lastVersionCode) {
		if (lastVersionCode == -1) {
			return AppStart.FIRST_TIME;
		} else if (lastVersionCode < currentVersionCode) {
			return AppStart.FIRST_TIME_VERSION;
		} else if (lastVersionCode > currentVersionCode) {
			Log.w("APP START LOG",
					"Current version code ("
							+ currentVersionCode
							+ ") is less then the one recognized on last startup ("
							+ lastVersionCode
							+ "). Defenisvely assuming normal app start.");
			return AppStart.NORMAL;
		} else {
			return AppStart.NORMAL;
		}
	}
}
