/*
 * Gathers device identity and display facts, caching the serial number and the two MAC addresses
 * in AppPreferences. The constructor first loads those cached values. Only when no serial is
 * stored does it query a content provider, derive a fallback identifier through getDeviceID, and
 * save the results. getDeviceID and the constructor share the serialNumber field, so the ID
 * depends on what the constructor has set by the time it is called. The other getters read Build,
 * Settings, the window display, network interfaces or a shell command on each call.
 */
package com.welvetro.access.comman;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.welvetro.access.preference.AppPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceInfoHelper {

    private final Context context;

    /**
     * Filled from preferences and possibly overwritten by the provider; the MAC getters fall back
     * to the wlan0 address when these are blank.
     */
    public String serialNumber, ethernetMac, wifiMac;

    public DeviceInfoHelper(Context context) {
        this.context = context;
        serialNumber = AppPreferences.getPrefs(context,"KEY_SerialNumber");
        ethernetMac = AppPreferences.getPrefs(context,"KEY_EthernetMacAddress");
        wifiMac = AppPreferences.getPrefs(context,"KEY_WifiMacAddress");
        // When a serial is already stored the constructor stops here, so the provider query and
        // all saves, including KEY_DeviceID, are skipped.
        if (!serialNumber.trim().isEmpty()){
            return;
        }
        try {
            final String SERIAL_NUMBER = "serialNumber", ETHERNET_MAC = "ethernetMac", WIFI_MAC= "wifiMac";
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.nes.coreservice.dataprovider");
            // Only the first row is read, and columns are matched by name ignoring case, so column
            // order does not matter and unknown columns are ignored.
            Cursor cursor = contentResolver.query(uri, null, null, null, "");
            if (cursor != null) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String col = cursor.getColumnName(i);
                    if (col.equalsIgnoreCase(SERIAL_NUMBER)) {
                        serialNumber = cursor.getString(i);
                    } else if (col.equalsIgnoreCase(ETHERNET_MAC)) {
                        ethernetMac = cursor.getString(i);
                    } else if (col.equalsIgnoreCase(WIFI_MAC)) {
                        wifiMac = cursor.getString(i);
                    }
                }
                cursor.close();
            }
            // Called after the provider values are in place: with a provider serial it returns
            // "YONDOO." plus that serial in upper case, otherwise an ID built from ANDROID_ID and
            // Build.ID.
            final String deviceId = getDeviceID();
            serialNumber = serialNumber.trim().isEmpty() ? deviceId : serialNumber;
            // The prefix is stripped so the stored serial is bare, and getDeviceID adds one back.
            // Example: ANDROID_ID "9a3f" and Build.ID "ABC1.23" give "YONDOO.9A3FABC123", saved as
            // serial "9A3FABC123".
            if(serialNumber.contains("YONDOO.")){
                serialNumber = serialNumber.replace("YONDOO.","");
            }
            AppPreferences.savePrefs(context,"KEY_SerialNumber",serialNumber);
            AppPreferences.savePrefs(context,"KEY_WifiMacAddress",wifiMac);
            AppPreferences.savePrefs(context,"KEY_EthernetMacAddress",ethernetMac);
        } catch (Exception ignored) {
        }

        // Outside the try, so KEY_DeviceID is written even when the provider query throws; with a
        // non-blank serial the ID is "YONDOO." plus its upper-case form.
        AppPreferences.savePrefs(context,"KEY_DeviceID",getDeviceID());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEthernetMac() {
        // A blank cached value falls back to the live wlan0 address; getWifiMac uses the same
        // fallback.
        return ethernetMac.trim().isEmpty() ? getMacAddr() : ethernetMac;
    }

    public String getWifiMac() {
        return wifiMac.trim().isEmpty() ? getMacAddr() : wifiMac;
    }

    public String getDeviceID() {
        // The raw ID is built on every call but replaced by the serial whenever the serial is
        // non-blank; dots and dashes are removed only from the raw form.
        String deviceId = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID) + android.os.Build.ID;
        deviceId = deviceId.toUpperCase(Locale.ENGLISH).replace(".", "").replace("-", "");
        deviceId = serialNumber.trim().isEmpty() ? deviceId : serialNumber ;
        deviceId = deviceId.toUpperCase(Locale.ENGLISH);
        return "YONDOO." + deviceId;
    }

    public String getDeviceName() {
        try {
            // Brand and model are used when a lookup throws or both settings are null, since
            // callers filter the name at once.
            String userDeviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (userDeviceName == null) {
                // Tried only when the global device name is unset.
                userDeviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            }
            return userDeviceName != null ? userDeviceName : Build.BRAND + " - " + Build.MODEL;
        } catch (Exception e) {
            ExceptionHandler.recordException(e);
            return Build.BRAND + " - " + Build.MODEL;
        }
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getScreenSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Example: 1920 x 1080 at density 2.0 and 320 dpi gives "1920 x 1080 (XHDPI~320)".
        return  width + " x " + height + " " + getDensityName(displayMetrics.density, displayMetrics.densityDpi);
    }

    public String getFirmware() {
        return "SDK " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }

    public String getLocale() {
        return Locale.getDefault().getDisplayName();
    }

    public String getMacAddr() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0 is read, whether the caller wanted the wifi or
                // the ethernet address.
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two upper-case hex digits and a colon; Formatter treats a
                    // negative byte as unsigned, so 0xAB prints "AB". Bytes {0x1A, 0x2B} give
                    // "1A:2B:" before the trailing colon is cut.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ex) {
            ExceptionHandler.recordException(ex);
            return "02:00:00:00:00:00";
        }
        // Returned both when no wlan0 interface exists and when enumeration throws; an interface
        // without a hardware address yields an empty string instead.
        return "02:00:00:00:00:00";
    }

    public String getDensityName(float density, int densityDPI) {
        // Thresholds are checked from highest down, so the first match wins: density 2.625 at 420
        // dpi gives "(XHDPI~420)", and anything below 1.0 is LDPI.
        if (density >= 4.0) {
            return "(XXXHDPI~" + densityDPI + ")";
        }
        if (density >= 3.0) {
            return "(XXHDPI~" + densityDPI + ")";
        }
        if (density >= 2.0) {
            return "(XHDPI~" + densityDPI + ")";
        }
        if (density >= 1.5) {
            return "(HDPI~" + densityDPI + ")";
        }
        if (density >= 1.0) {
            return "(MDPI~" + densityDPI + ")";
        }
        return "(LDPI~" + densityDPI + ")";
    }

    public String getKernelVersion() {
        String kernelVersion = "";
        try {
            Process process = Runtime.getRuntime().exec("uname -a");
            // Waiting first lets exitValue pick the stream: stdout on exit code 0, stderr
            // otherwise. Only the first line is returned, null if nothing was printed, and any
            // failure becomes "ERROR: " plus the exception message.
            process.waitFor();
            InputStream is = process.exitValue() == 0 ? process.getInputStream() : process.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            kernelVersion = br.readLine();
            br.close();
        } catch (Exception ex) {
            kernelVersion = "ERROR: " + ex.getMessage();
        }
        return kernelVersion;
    }

    @Override
    public String toString() {
        // Shows only the three cached fields, not the fallback values the getters may compute.
        return "DeviceInfoHelper{" +
                "serialNumber='" + serialNumber + '\'' +
                ", ethernetMac='" + ethernetMac + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                '}';
    }
}
