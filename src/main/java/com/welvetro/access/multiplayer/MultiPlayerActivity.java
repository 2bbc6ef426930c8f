/*
 * Two parallel arrays, tiles and channels, are indexed by slot; only the first tileCount entries
 * are used and the rest stay null. readExtras fills channels from the intent, onResume plays every
 * slot and then posts the first selection, and select is the one place that moves focus, sound and
 * the replace hint. onChannelSelection works as a small state machine on swapFrom: a press on an
 * unselected tile selects it, a press on the selected tile starts a swap, and the next press
 * completes or cancels it. openPlayer hands every slot back in the intent, so the next visit can
 * rebuild the same layout.
 */
package com.welvetro.access.multiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.welvetro.access.R;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.preference.AppPreferences;

import java.util.Calendar;

/**
 * Multiview: up to four channels at once, one MyExoPlayer tile each (as many as
 * AppPreferences.getMultiPlayerCount allows). The selected tile is the focused one and the only
 * one heard. OK on the selected tile starts a swap ("Swap This" / "With This"): OK on another tile
 * exchanges the two channels. A double click or long press, and Back, return to the full-screen
 * player on the selected tile's channel; the channel played there when multiview is opened again
 * replaces that tile's channel (or fills an empty one).
 *
 * Extras in: "parent" (the player's origin), "CHANNEL" (the channel playing), optional
 * "selectedPlayer" ("1".."4") and "channelDataModel1".."channelDataModel4".
 */
public class MultiPlayerActivity extends MasterActivity implements MyExoPlayer.OnChannelSelectionListener {

    /**
     * Matches the four containers in CONTAINERS; the tile count from preferences is clamped to
     * this value.
     */
    private static final int MAX_TILES = 4;
    /**
     * How long the replace hint stays on a newly selected tile.
     */
    private static final int REPLACE_HINT_MS = 1500;
    private static final int[] CONTAINERS = {R.id.multiTile1, R.id.multiTile2, R.id.multiTile3, R.id.multiTile4};

    /**
     * tiles and channels share indices, and tiles past tileCount are never created.
     */
    private final MyExoPlayer[] tiles = new MyExoPlayer[MAX_TILES];
    private final ChannelDataModel[] channels = new ChannelDataModel[MAX_TILES];
    /**
     * Main-thread handler for the hint timeout. Its queue is cleared on pause and whenever a new
     * hint or a swap begins.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int tileCount;
    /** Index of the selected (focused, audible) tile. */
    private int selected = 0;
    /** Index of the tile whose channel is being swapped, -1 when no swap is under way. */
    private int swapFrom = -1;
    /**
     * True only while select() changes tile selection, so focus changes during it do not call
     * select again.
     */
    private boolean selecting = false;
    /** Focus decides the selection only once the screen has shown its selected tile. */
    private boolean ready = false;
    private String parent = "";
    /**
     * The channel sent as CHANNEL, used as the fallback when the selected tile is empty and the
     * player is opened.
     */
    private ChannelDataModel playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_player);
        generateScreenOpen("MultiView", getClass().getSimpleName());
        // Stays at four when the preference is not a number.
        tileCount = MAX_TILES;
        try {
            // Clamped to 1..4: "0" gives 1, "9" gives 4, and "2" gives 2, which hides containers 3
            // and 4 below.
            tileCount = Math.max(1, Math.min(MAX_TILES, Integer.parseInt(AppPreferences.getMultiPlayerCount(this))));
        } catch (NumberFormatException e) {
            Logger.e(e);
        }
        // tileCount must already be set here, because readExtras uses it to drop channels meant
        // for hidden slots.
        readExtras(getIntent());
        for (int i = 0; i < tileCount; i++) {
            MyExoPlayer tile = new MyExoPlayer(this);
            // Each tile is built in code, so it needs a fresh id.
            tile.setId(View.generateViewId());
            tile.setFocusable(true);
            tile.setOnChannelSelectionListener(this);
            FrameLayout container = findViewById(CONTAINERS[i]);
            container.addView(tile, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tiles[i] = tile;
        }
        for (int i = tileCount; i < MAX_TILES; i++) {
            findViewById(CONTAINERS[i]).setVisibility(View.GONE);
        }
        // The focused tile (or a view inside it) is the selected one.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            int index = tileOf(newFocus);
            // Ignored before the posted first selection, while select() runs, when focus lands
            // outside every tile, and when focus stays on the selected tile.
            if (ready && index != -1 && index != selected && !selecting) {
                select(index);
            }
        });
    }

    /**
     * Walks up from the focused view through its parents until it meets a tile, so focus on a
     * child inside a tile still counts. Returns -1 once it passes the root.
     */
    private int tileOf(View view) {
        while (view != null) {
            for (int i = 0; i < tileCount; i++) {
                if (tiles[i] == view) {
                    return i;
                }
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return -1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns it; onResume follows and plays the new
        // channels.
        setIntent(intent);
        readExtras(intent);
    }

    /** Tiles from channelDataModel1..4; the first visit puts the playing channel in tile 1. */
    private void readExtras(Intent intent) {
        // String.valueOf turns a present but null extra into the text "null".
        parent = intent.hasExtra("parent") ? String.valueOf(intent.getStringExtra("parent")) : "";
        playing = (ChannelDataModel) intent.getSerializableExtra("CHANNEL");
        boolean any = false;
        for (int i = 0; i < MAX_TILES; i++) {
            // Slots at or past tileCount are cleared, so channels meant for hidden tiles are
            // dropped.
            channels[i] = i < tileCount ? (ChannelDataModel) intent.getSerializableExtra("channelDataModel" + (i + 1)) : null;
            any |= channels[i] != null;
        }
        selected = 0;
        try {
            // selectedPlayer is one-based: "3" selects index 2, and "7" with three tiles clamps to
            // index 2. A missing or non-numeric value leaves 0.
            selected = Math.max(0, Math.min(tileCount - 1, Integer.parseInt(intent.getStringExtra("selectedPlayer")) - 1));
        } catch (NumberFormatException | NullPointerException e) {
            // no slot named: the first one
        }
        // Only when no slot came in: the playing channel fills the selected slot, which is index 0
        // unless selectedPlayer named another.
        if (!any && playing != null) {
            channels[selected] = playing;
        }
        // A swap in progress does not carry over to the new extras.
        swapFrom = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < tileCount; i++) {
            show(i);
        }
        // After the window gives its first focus, which would otherwise pick the first tile.
        ready = false;
        // Runs after focus already queued on the window, so the first automatic focus does not
        // override the slot read from the extras.
        getWindow().getDecorView().post(() -> {
            ready = true;
            select(selected);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending hint hide before the players are released.
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < tileCount; i++) {
            tiles[i].releasePlayer();
        }
    }

    /** Plays the tile's channel, or shows "Add Here" for an empty tile. */
    private void show(int i) {
        MyExoPlayer tile = tiles[i];
        if (channels[i] == null) {
            tile.addHere();
            return;
        }
        tile.updateChannelInfo(channels[i]);
        tile.updateChannelSubscription(channels[i]);
        tile.setChannelInfo(true);
    }

    /** The tile becomes the selected one: it takes focus and only it is heard. */
    private void select(int index) {
        selected = index;
        // The tiles are deselected first and the chosen one is selected last, so only one tile
        // ends up selected.
        selecting = true;
        for (int i = 0; i < tileCount; i++) {
            if (i != index) {
                tiles[i].setSelected(false);
            }
        }
        tiles[index].setSelected(true);
        selecting = false;
        for (int i = 0; i < tileCount; i++) {
            // Only the selected tile gets sound.
            tiles[i].updateVolume(i == index);
        }
        // No hint is shown during a swap or on an empty tile.
        if (swapFrom == -1 && channels[index] != null) {
            // A short "Replace This": a double click replaces this tile's channel from the player.
            tiles[index].showReplaceUI();
            // Cancels an earlier hide so that a fast run of selections does not close the newest
            // hint early.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                // Checked again when the timer fires, because a swap started in the meantime keeps
                // its own UI.
                if (swapFrom == -1) {
                    tiles[index].hideReplaceUI();
                }
            }, REPLACE_HINT_MS);
        }
    }

    /**
     * Compares each tile's tag with the reported PlayerView by identity; returns -1 when no tile
     * matches.
     */
    private int indexOf(PlayerView playerView) {
        for (int i = 0; i < tileCount; i++) {
            if (tiles[i].getTag() == playerView) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onChannelSelection(PlayerView playerView) {
        int index = indexOf(playerView);
        if (index == -1) {
            return;
        }
        // Second press of a swap. With swapFrom 0 and a press on tile 2, channels 0 and 2 are
        // exchanged (an empty slot moves too), both tiles are redrawn and tile 2 becomes selected.
        // A press on the source tile itself only cancels the swap.
        if (swapFrom != -1) {
            if (index != swapFrom) {
                ChannelDataModel moved = channels[swapFrom];
                channels[swapFrom] = channels[index];
                channels[index] = moved;
                show(swapFrom);
                show(index);
            }
            endSwap();
            select(index);
        } else if (index != selected) {
            select(index);
        } else if (channels[index] != null) {
            // First press on the selected, non-empty tile marks it as the source and shows the
            // swap UI, passing true only to that tile. The pending hint hide is cancelled so that
            // it cannot clear the swap UI.
            swapFrom = index;
            handler.removeCallbacksAndMessages(null);
            for (int i = 0; i < tileCount; i++) {
                tiles[i].showSwapUI(i == index);
            }
        }
    }

    /**
     * Non-empty tiles drop their overlay, and empty tiles return to Add Here.
     */
    private void endSwap() {
        swapFrom = -1;
        for (int i = 0; i < tileCount; i++) {
            if (channels[i] != null) {
                tiles[i].hideReplaceUI();
            } else {
                tiles[i].addHere();
            }
        }
    }

    @Override
    public void onDoubleClick() {
        openPlayer();
    }

    @Override
    public void handleOnBackPressed() {
        // Back first cancels a swap; a second Back leaves for the player.
        if (swapFrom != -1) {
            endSwap();
            return;
        }
        openPlayer();
    }

    /**
     * The full-screen player on the selected tile's channel (the playing channel for an empty
     * tile), told which slot it fills and what the other slots hold.
     */
    private void openPlayer() {
        // An empty selected slot falls back to the playing channel; with neither, multiview simply
        // closes.
        ChannelDataModel channel = channels[selected] != null ? channels[selected] : playing;
        if (channel == null) {
            finish();
            return;
        }
        Intent intent = new Intent(this, FullScreenEPGPlayerActivity.class);
        intent.putExtra("COMEFROM", "MultiPlayerActivity");
        intent.putExtra("parent", parent);
        intent.putExtra("Source", "MultiPlayerActivity");
        // Mode 6 when the origin is the subscription screen (any letter case), otherwise 5.
        intent.putExtra("MODE", "SubscriptionActivity".equalsIgnoreCase(parent) ? 6 : 5);
        intent.putExtra("CHANNEL", channel);
        intent.putExtra("EVENT", currentEvent(channel));
        intent.putExtra("selectedPlayer", String.valueOf(selected + 1));
        // All four slots are sent, nulls included, so the next readExtras treats empty slots as
        // empty.
        for (int i = 0; i < MAX_TILES; i++) {
            intent.putExtra("channelDataModel" + (i + 1), channels[i]);
        }
        startActivity(intent);
        // Finishes so that multiview is built again from the extras next time rather than resumed.
        finish();
    }

    private ChannelEvent currentEvent(ChannelDataModel channel) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Looks up the event airing now in the local database. When there is none, a placeholder
        // event is generated between start and end times that DbManager derives from now.
        ChannelEvent event = DbManager.getInstance().getCurrentEvent(channel.getChannelId(), now);
        if (event == null) {
            event = generateNoBroadcastingEvent(this, DbManager.getEventStartTime(now), DbManager.getEndTime(now), channel.getChannelId());
        }
        return event;
    }
}
