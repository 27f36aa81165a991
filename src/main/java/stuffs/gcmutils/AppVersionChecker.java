/*
 * Compares the app's installed version code with the one last stored in private preferences, so
 * GCM registration is redone after an upgrade. saveAppVersion stores the current code once a
 * registration is requested, and isSameVersion reads both values back.
 */
package stuffs.gcmutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class AppVersionChecker 
{
    public static boolean isSameVersion(Context context) 
    {
        return getAppVersionCode(context) == getSavedVersionCode(context);
    }
    
    /**
     * Falls back to 1 if the package manager cannot find this package.
     */
    public static int getAppVersionCode(Context context) 
    {
        int versionCode = 1;
        PackageManager pm = context.getPackageManager();
        try 
        {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Do nothing because packageName represents this application
        }
        return versionCode;
    }
 
    /**
     * Returns 0 until saveAppVersion has run, so a fresh install reports a mismatch unless its own
     * version code is also 0.
     */
    public static int getSavedVersionCode(Context context) 
    {
        SharedPreferences pref = context.getSharedPreferences(
            "application_version", Context.MODE_PRIVATE);
        return pref.getInt("application_version_code", 0);
    }
 
    public static void saveAppVersion(Context context) 
    {
        SharedPreferences pref = context.getSharedPreferences(
            "application_version", Context.MODE_PRIVATE);
        pref.edit().putInt("application_version_code", 
            getAppVersionCode(context)).commit();
    }
}
