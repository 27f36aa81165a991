/*
 * Reads device and account details through Android system services: build model, brand, serial and
 * SDK level, the telephony device id, the secure Android id, the Wi-Fi MAC address, installed
 * package names and account names that look like email addresses. Every method is static and
 * stateless, and most take a Context for their service lookups. isEmulator uses the same
 * installed-package query as getPackageList, and getAccountEmails takes its context from
 * MainActivity.instance rather than from a parameter.
 */
package tordania.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import app.expr.eval.ValueList;
import errorlog.ErrorFile;
import start.MainActivity;

public class DeviceInfo {
    /**
     * Gets device model.
     *
     * @return hardware model
     */
    public static String getModel() {
        String model = android.os.Build.MODEL;
        return model;
    }

    /**
     * Gets device id.
     *
     * @param context the application context
     * @return device identifier
     */
    public static String getDeviceId2(Context context) {
        // No exception handling here, so anything the telephony service throws, such as a missing
        // permission, reaches the caller.
        String result = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        return result;
    }

    /**
     * Gets brand.
     *
     * @return device brand
     */
    public static String getBrand() {
        String brand = android.os.Build.BRAND;
        return brand;
    }

    /**
     * Gets android id.
     *
     * @param context the application context
     * @return secure android id
     */
    public static String getAndroidId(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Gets package list.
     *
     * @param context the application context
     * @return names of the installed packages, or null on failure
     */
    public static ValueList getPackageList(Context context) {
        List<PackageInfo> packinfoList = null;
        PackageManager packageManager = context.getPackageManager();
        ValueList arrayList = null;
        // The labelled block lets the catch below leave both loops at once. Failing to add one
        // package name makes the whole method return null rather than a partial list.
        elements:
        {

            // Flag 0 asks the package manager for the basic PackageInfo of every installed
            // package.
            packinfoList = packageManager.getInstalledPackages(0);
            arrayList = new ValueList();
            Iterator<PackageInfo> iterator = packinfoList.iterator();

            while (iterator.hasNext()) {
                PackageInfo i = iterator.next();

                try {
                    arrayList.addString(i.packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                    arrayList = null;
                    break elements;
                }
            }
        }

        return arrayList;
    }

    /**
     * Gets serial.
     *
     * @return serial string
     */
    public static String getSerial() {
        String serial = null;

        try {
            // Build.SERIAL is read only when the SDK level is above 8. On older devices the result
            // stays null.
            if (getSdkVersion() > 8)
                serial = android.os.Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

    /**
     * Gets sdk version.
     *
     * @return api level
     */
    public static int getSdkVersion() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        return sdk;
    }

    /**
     * Is emulator boolean.
     *
     * @param context the application context
     * @return true if an emulator package is installed
     */
    public static boolean isEmulator(Context context) {
        boolean isEmu = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packinfoList = packageManager.getInstalledPackages(0);
        // Package names are lowercased before the substring test, so a name like
        // "com.BlueStacks.x" matches too. The scan stops at the first match.
        Iterator iterator = packinfoList.iterator();

        while (iterator.hasNext()) {
            PackageInfo i = (PackageInfo) iterator.next();
            String pkgName = "";

            try {
                pkgName = i.packageName;
                pkgName = pkgName.toLowerCase();
                if (pkgName.contains("bluestacks") || pkgName.contains("androvm")) {
                    isEmu = true;
                    break;
                }
            } catch (Exception e) {
                // If a package name cannot be read, scanning stops and the method returns false
                // unless an earlier package had already matched.
                e.printStackTrace();
                break;
            }
        }

        return isEmu;
    }

    /**
     * Gets mac address.
     *
     * @param context the application context
     * @return mac string
     */
    public static String getMacAddress(Context context) {
        WifiInfo info = null;
        String mac = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getConnectionInfo can return null. In that case the call below throws inside the try,
        // and the method logs it and returns null.
        info = wifiMan.getConnectionInfo();

        try {
            mac = info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
            mac = null;
        }

        return mac;
    }


    /**
     * Gets emails.
     *
     * @return account emails
     */
    public static String[] getAccountEmails() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Accounts are read through MainActivity.instance, so that activity must already exist
        // when this is called.
        Account[] accounts = AccountManager.get(MainActivity.instance).getAccounts();
        String[] result = null;
        if (accounts.length > 0) {
            // The array has one slot per account. Slots whose account name is not an email address
            // stay null, so callers must skip null entries.
            result = new String[accounts.length];

            for (int i = 0; i < accounts.length; ++i) {
                if (emailPattern.matcher(accounts[i].name).matches())
                    result[i] = accounts[i].name;
            }
        }

        return result;
    }
}
