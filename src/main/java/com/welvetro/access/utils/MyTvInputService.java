/*
 * A TV input service whose onCreateSession always returns null, so the system gets no session to
 * play anything through it.
 */
package com.welvetro.access.utils;

import android.media.tv.TvInputService;

/**
 * The TV input that owns the channels and programmes FetchEPGWorker writes into the system TV
 * provider. Playback happens in the app itself (channels link to it by app-link intent), so this
 * input offers no sessions.
 */
public class MyTvInputService extends TvInputService {

    @Override
    public Session onCreateSession(String inputId) {
        return null;
    }

}
