/*
 * Shows a read-only diagnostics dialog with account, cache, memory, storage, network, time and
 * device details. showDeviceInfoDialog builds the whole text once, before the dialog exists, from
 * AppPreferences, MasterActivity, a DeviceInfoHelper and the private helpers below, so the values
 * are a snapshot taken when the dialog opens. The helpers query system services, network
 * interfaces and the data partition and turn each reading into display text, falling back to an
 * empty string for Wi-Fi and "-" for Ethernet when no address is found. A key listener on the
 * message closes the dialog on Back.
 */
package com.welvetro.access.comman;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.preference.AppPreferences;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class DeviceInfoDialog {

    public static void showDeviceInfoDialog(MasterActivity context) {
        DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper(context);
        String message =
                "Customer ID: " + AppPreferences.getUserData(context).getEmail() + " (" + AppPreferences.getUserId(context) + ")\n" +
                        "Franchise: " + AppPreferences.getInitName(context) + "\n" +
                        "MetaData Cache: " + AppPreferences.getMiddleWareCDN(context, "-").replace("https://", "").replace("http://", "") + "\n" +
                        "Video Cache: " + AppPreferences.getEdgeCache(context) + "\n" +
                        "Available Memory: " + getAvailableMemory(context) + "\n" +
                        "Available Storage: " + getAvailableInternalStorage() + "\n" +
                        "IP Address (WiFi): " + getWifiIPAddress(context) + "\n" +
                        "IP Address (Eth): " + getEthernetIpAddress() + "\n" +
                        "Local Time: " + getLocalTime() + "\n" +
                        "Device Id: " + MasterActivity.getDeviceID() + "\n" +
                        "Firmware:" + deviceInfoHelper.getFirmware() + "\n" +
                        "OS: " + "Android" + "\n" +
                        "Screen Resolution: " + deviceInfoHelper.getScreenSize(context) + "\n" +
                        "Device Brand: " + deviceInfoHelper.getDeviceBrand() + "\n" +
                        "App version: " + "1.8.92-debug";


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.SmallDialogTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_device_info, null);
        alertDialog.setView(view);

        CardView layDialogCard = view.findViewById(R.id.layDialogCard);
        ImageView layDialogImgTexture = view.findViewById(R.id.layDialogImgTexture);
        TextView txtMessage = view.findViewById(R.id.message);

        // Theme colour and font size apply only when the splash style model and its dialog style
        // are loaded.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getStyleDialog() != null) {
            StyleDialog styleDialog = SplashActivity.mStyleModel.getStyleDialog();
            context.setDialogBackgrounds(layDialogCard, layDialogImgTexture);
            txtMessage.setTextColor(Color.parseColor(styleDialog.getMessageColor()));
            context.getCustomFontSize(txtMessage, styleDialog.getMessageFontSize());
        }
        txtMessage.setText(message);

        // The returned Dialog is already showing; clearing its window background leaves only the
        // inflated card layout visible.
        final Dialog optionalUpdateDialog = alertDialog.show();
        optionalUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The message must hold focus for its key listener to receive key events.
        txtMessage.requestFocus();
        // onKey fires for both key down and key up; the first Back event dismisses, and the
        // isShowing check turns the second into a no-op. Returning false leaves every key
        // unconsumed, so other handlers still see it.
        txtMessage.setOnKeyListener((view1, i, keyEvent) -> {
            if (optionalUpdateDialog.isShowing()) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    optionalUpdateDialog.dismiss();
                }
            }
            return false;
        });
    }

    private static String getWifiIPAddress(MasterActivity context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reports an address only when Wi-Fi is enabled; a disabled radio or missing manager gives
        // an empty string rather than "-".
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // Convert int IP address to String format
            String ipAddressString = String.format(
                    "%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff)
            );
            Log.d("WifiIP", "Device IP Address: " + ipAddressString);
            return ipAddressString;
        } else {
            Log.d("WifiIP", "Wi-Fi is disabled or not available");
            return "";
        }
    }

    private static String getLocalTime() {
        // Locale.ENGLISH fixes the AM/PM markers whatever the device language; hh is the 12-hour
        // clock, z the short zone name, and upper-casing normalises any lower-case letters in the
        // marker or zone text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a z", Locale.ENGLISH);
        String formattedTime = dateFormat.format(new Date()).toUpperCase();
        return formattedTime;
    }

    /**
     * Returns the first non-loopback IPv4 address of the first interface whose name starts with
     * eth, in the order the system lists interfaces; IPv6 addresses are skipped, and "-" comes
     * back when nothing matches or listing fails with SocketException.
     */
    private static String getEthernetIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (networkInterface.getName().startsWith("eth")) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger.e(e);
        }
        return "-";
    }

    private static String getAvailableInternalStorage() {
        File internalStorage = Environment.getDataDirectory();
        StatFs statFs = new StatFs(internalStorage.getAbsolutePath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        // Usable free bytes on the data partition are available blocks times block size.
        long totalStorage = availableBlocks * blockSize;
        // Dividing by 1,000,000,000, which fits in int, gives decimal gigabytes rounded to the
        // nearest whole number: 2,600,000,000 bytes is 2.6 and shows as 3 GB, while anything below
        // 500,000,000 shows 0 GB.
        double totalStorageInGB = (double) totalStorage / (1000 * 1000 * 1000);
        long roundedStorageInGB = Math.round(totalStorageInGB);
        return roundedStorageInGB + " GB"; // Convert to gigabytes
    }

    private static String getAvailableMemory(MasterActivity context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object in place; availMem is in bytes and gets the same
        // decimal-gigabyte rounding as storage, so 1,400,000,000 bytes shows as 1 GB.
        activityManager.getMemoryInfo(memoryInfo);
        double availableMemoryInGB = (double) memoryInfo.availMem / (1000 * 1000 * 1000);
        long roundedMemoryInGB = Math.round(availableMemoryInGB);
        return roundedMemoryInGB + " GB";
    }


}
