/*
 * Keeps one process-wide holder that screens share. The focused channel and the filter flag are
 * LiveData that observers follow, while the channel info is a plain field read on demand. Writers
 * may call the setters from any thread, because both observable values go through publish().
 */
package com.welvetro.access.comman;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welvetro.access.model.epg.ChannelInfo;

/**
 * Hands guide state from one screen to the next: the focused channel (-1 = none), the channel and
 * event a screen was showing when it left, and whether the guide filter changed meanwhile.
 */
public class DataUtils {

    private static DataUtils instance;

    private final MutableLiveData<Integer> focusedChannel = new MutableLiveData<>(-1);
    private final MutableLiveData<Boolean> filterStatus = new MutableLiveData<>(false);
    /**
     * Not observable: setting it notifies nobody, and it stays until it is overwritten.
     */
    private ChannelInfo channelInfo;

    private DataUtils() {
    }

    /**
     * Synchronized so that two threads asking at once still get the same instance.
     */
    public static synchronized DataUtils getInstance() {
        if (instance == null) {
            instance = new DataUtils();
        }
        return instance;
    }

    public void setChannelDataModel(int channel) {
        publish(focusedChannel, channel);
    }

    public LiveData<Integer> getFocusedChannel() {
        return focusedChannel;
    }

    public void setChannelInfo(ChannelInfo info) {
        channelInfo = info;
    }

    /** The channel and event left by the last screen, or null. */
    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public void setFilterStatus(boolean changed) {
        publish(filterStatus, changed);
    }

    public LiveData<Boolean> getFilterStatus() {
        return filterStatus;
    }

    /** LiveData takes values on the main thread only; other threads post them. */
    private static <T> void publish(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            // A posted value reaches observers later on the main thread. Of several values posted
            // before then, only the last is delivered.
            data.postValue(value);
        }
    }
}
