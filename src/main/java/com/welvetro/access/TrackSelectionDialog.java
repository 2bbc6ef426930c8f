/*
 * Builds a scrollable dialog of Media3 TrackSelectionView lists from the player's current tracks,
 * one list for each type in TRACK_TYPES that has at least one group, and writes the user's choices
 * back to the player as TrackSelectionParameters when Apply is pressed. The dialog must be built
 * through createForPlayer, because the player and the dismiss listener live only in fields; an
 * instance the system recreates has neither and dismisses itself in onCreate. onCreateDialog fills
 * shownTypes and views in step, so entry i of one names the track type edited by entry i of the
 * other, and apply reads them as pairs. With no list at all, a "none available" text is shown and
 * Apply is left out.
 */
package com.welvetro.access;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.TrackSelectionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The player's track settings: one list per track type the stream offers (video, audio,
 * captions), each with the "auto" choice and, for audio and captions, "none". Apply sets the
 * chosen overrides and disabled types on the player; the dismiss listener runs however the
 * dialog closes.
 */
public class TrackSelectionDialog extends DialogFragment {

    /**
     * The order here is the order of the sections in the dialog; a track type missing from this
     * array never gets a list, even when the stream carries it.
     */
    private static final int[] TRACK_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    /**
     * Set only by createForPlayer, not through fragment arguments, so it is null after the
     * fragment is recreated from saved state; onCreate and apply both check for that.
     */
    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Parallel to views: shownTypes.get(i) is the track type that views.get(i) edits. Both are
     * filled together in onCreateDialog and read together in apply.
     */
    private final List<Integer> shownTypes = new ArrayList<>();
    private final List<TrackSelectionView> views = new ArrayList<>();

    /**
     * The fragment framework needs this empty public constructor to recreate the dialog; such an
     * instance has neither player nor listener.
     */
    public TrackSelectionDialog() {
    }

    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        // Fields are set directly on the new instance, so they do not survive recreation (see
        // onCreate).
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.player = player;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (player == null) {
            // Recreated by the system without a player to act on.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels: on a screen with density 2.0 this gives 16 * 2.0 = 32 px of
        // padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        // Without a player nothing is listed, views stays empty, and the dialog falls through to
        // the "none available" text with only Cancel.
        if (player != null) {
            Tracks tracks = player.getCurrentTracks();
            TrackSelectionParameters parameters = player.getTrackSelectionParameters();
            // Groups are collected per type: a stream with one video group and two audio groups
            // gets a video list with one group and an audio list with two, shown in TRACK_TYPES
            // order.
            for (int type : TRACK_TYPES) {
                List<Tracks.Group> groups = new ArrayList<>();
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() == type) {
                        groups.add(group);
                    }
                }
                // A type the stream does not carry gets no title and no list, and is not recorded
                // in shownTypes.
                if (groups.isEmpty()) {
                    continue;
                }
                TextView title = new TextView(requireContext());
                title.setText(titleOf(type));
                content.addView(title);
                TrackSelectionView view = new TrackSelectionView(requireContext());
                // One override per list, so a list can pin a single group at most.
                view.setAllowMultipleOverrides(false);
                // Adaptive selection (several tracks of one group chosen together) is offered only
                // for video.
                view.setAllowAdaptiveSelections(type == C.TRACK_TYPE_VIDEO);
                // The "none" choice is offered only for audio and captions, so video can never be
                // switched off from this dialog.
                view.setShowDisableOption(type != C.TRACK_TYPE_VIDEO);
                // Each list starts from the player's current state: marked disabled when its type
                // is in disabledTrackTypes, with the existing overrides preselected. The two nulls
                // give no track format comparator and no listener, so choices are only read back
                // when apply runs.
                view.init(groups, parameters.disabledTrackTypes.contains(type),
                        parameters.overrides, null, null);
                content.addView(view);
                shownTypes.add(type);
                // Added right after shownTypes so both lists keep the same index for the same
                // type.
                views.add(view);
            }
        }
        // Covers both a missing player and a stream with none of the three track types.
        if (views.isEmpty()) {
            TextView none = new TextView(requireContext());
            none.setText(R.string.track_none_available);
            content.addView(none);
        }
        ScrollView scroll = new ScrollView(requireContext());
        // Full width and wrapped height, so the ScrollView scrolls once the lists are taller than
        // the dialog.
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.SmallDialogTheme)
                .setTitle(R.string.track_selection_title)
                .setView(scroll)
                .setNegativeButton(R.string.track_cancel, null);
        // Apply exists only when there is at least one list, so apply never runs with empty views.
        if (!views.isEmpty()) {
            builder.setPositiveButton(R.string.track_apply, (d, which) -> apply());
        }
        return builder.create();
    }

    /**
     * Any type other than video or audio gets the caption title; only the three types of
     * TRACK_TYPES reach this method.
     */
    private int titleOf(int type) {
        if (type == C.TRACK_TYPE_VIDEO) {
            return R.string.track_video;
        } else if (type == C.TRACK_TYPE_AUDIO) {
            return R.string.track_audio;
        }
        return R.string.track_text;
    }

    /** Puts the choices of every list on the player. */
    private void apply() {
        // Without a player, or when the player does not currently accept new track selection
        // parameters, nothing is changed; the dialog still closes.
        if (player == null || !player.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
            return;
        }
        // Starts from the player's current parameters, so types not shown in the dialog and all
        // other preferences stay as they are.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        for (int i = 0; i < views.size(); i++) {
            int type = shownTypes.get(i);
            TrackSelectionView view = views.get(i);
            // The "none" choice of the list becomes the disabled flag of its type.
            builder.setTrackTypeDisabled(type, view.getIsDisabled());
            // Old overrides of the type are cleared before the list's are added, so choosing
            // "auto" (no override) removes an earlier override instead of keeping it.
            builder.clearOverridesOfType(type);
            Map<TrackGroup, TrackSelectionOverride> overrides = view.getOverrides();
            for (TrackSelectionOverride override : overrides.values()) {
                builder.addOverride(override);
            }
        }
        // All shown types are set on the player in a single call.
        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * super.onDismiss first, so the fragment is removed before the caller's listener, if one was
     * given, gets the same DialogInterface.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
