/*
 * Static logging front end over android.util.Log that writes under one tag, with hooks into
 * Firebase Crashlytics. Some methods print only in debug builds and others always. Messages sent
 * through the single-string e, firebaseLog, firebaseCrashLog and epg pass through encryptMsg
 * before reaching Log. The class also holds an AES-GCM encrypt and decrypt pair that share one
 * format: Base64 of a 12-byte IV followed by the ciphertext and its tag.
 */
package com.welvetro.access.comman;

import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.BuildConfig;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Logger {
    /**
     * Computed once at class load; every method except api logs under it.
     */
    private final static String TAG = TAG();
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    public static String TAG() {
        // Both sides here are the same literal, so this branch is taken and TAG() returns
        // "yondooStreamTV".
        if ("yondooAcess".equalsIgnoreCase("yondooAcess")) {
            return "yondooStreamTV";
        }
        else  if ("yondooAcess".equalsIgnoreCase("catalin")) {
            return "CatalinaStreamTV";
        }
        else if ("yondooAcess".equalsIgnoreCase("uneeAccess")) {
            return "UneeStreamTV";
        }
        else if ("yondooAcess".equalsIgnoreCase("starvision")) {
            return "StarVisionAccess";
        }
        return "YFCombine";
    }

    public static void releaseLog(String msg){
        Log.e(TAG, msg);
    }

    /**
     * d, i, w, wtf, handleError and api print only when BuildConfig.DEBUG is true; releaseLog, the
     * e overloads, epg, event_data and the Firebase methods print in every build.
     */
    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(Exception e) {
        // Resolves to the e(String) overload, then passes the exception to ExceptionHandler.
        e("Exception - " + e);
        ExceptionHandler.handleException(e);
    }

    public static void i(String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG,  msg);
        }
    }
    public static void firebaseCrashLog(String msg){
        Log.e(TAG, "firebaseCrashLog " + encryptMsg(msg));
        // Recorded as a non-fatal exception wrapping the message, after which any unsent reports
        // are pushed.
        FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
        FirebaseCrashlytics.getInstance().sendUnsentReports();

    }
    public static void firebaseLog(String msg){
        Log.e(TAG, "firebaseLog " + encryptMsg(msg));
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void epg(String msg){
        Log.e(TAG, "EPG_SYNC " + encryptMsg(msg));
    }

    public static String encryptMsg(String msg){
        // Returns its argument unchanged, so every message routed through it is logged as given.
        return msg;
    }

    // Encrypt a message
    public static String encrypt(String data, SecretKey secretKey) throws Exception {
        // GCM with a fresh random IV for every message. The IV goes ahead of the ciphertext, where
        // decrypt reads it back, so equal messages never encrypt alike.
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_BITS, iv));

        byte[] cipherText = cipher.doFinal(data.getBytes());
        // Layout: IV in bytes 0-11, then the ciphertext with its 16-byte tag appended. A 5-byte
        // message gives 12 + 5 + 16 = 33 bytes before Base64.
        byte[] encryptedData = Arrays.copyOf(iv, GCM_IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, encryptedData, GCM_IV_LENGTH, cipherText.length);

        // java.util.Base64 exists only from API 26, so older devices use the Android encoder;
        // decrypt makes the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return java.util.Base64.getEncoder().encodeToString(encryptedData);
        }
        else {
            return android.util.Base64.encodeToString(encryptedData, android.util.Base64.DEFAULT);
        }

    }

    // Decrypt a message
    public static String decrypt(String encryptedData, SecretKey secretKey) throws Exception {
        byte[] decodedData;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decodedData = java.util.Base64.getDecoder().decode(encryptedData);
        }
        else {
            decodedData = android.util.Base64.decode(encryptedData, android.util.Base64.DEFAULT);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the first 12 bytes and the rest is decrypted. A wrong key or altered
        // data fails the tag check and throws, and input shorter than 12 bytes throws before
        // decryption.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_BITS, decodedData, 0, GCM_IV_LENGTH));
        byte[] decryptedData = cipher.doFinal(decodedData, GCM_IV_LENGTH, decodedData.length - GCM_IV_LENGTH);

        return new String(decryptedData);
    }
    public static void event_data(String msg){
        Log.i(TAG, " EVENT_DATA " + msg);
    }
    public static void e(String msg) {
        Log.e(TAG, encryptMsg(msg));
    }

    public static void handleError(String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void api(String msg) {
        if (BuildConfig.DEBUG) {
            // Logs under its own tag rather than TAG.
            Log.e("yondooAPI", msg);
        }
    }
    public static void e(String msg, Throwable throwable) {
        Log.e(TAG, msg,throwable);
    }

    public static void w(String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void wtf(String msg) {
        if (BuildConfig.DEBUG) {
            Log.wtf(TAG, msg);
        }
    }

    public static boolean isDebugEnabled() {
        return BuildConfig.DEBUG;
    }

}
