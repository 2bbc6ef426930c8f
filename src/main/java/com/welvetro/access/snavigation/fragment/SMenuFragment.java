/*
 * Shows a fixed list of seven entries in a VerticalGridView, each a HeaderItem whose string id
 * names the screen the host loads. selectedId holds the marked entry: setSelectedId stores it and
 * rebinds, and binding paints each entry's selected state from it. The host switches focus between
 * blocked (clearFocus, which also runs on creation) and allowed (resetFocus). After the first
 * layout pass the fragment loads FIRST_SCREEN itself, but only when the host's fragmentStack is
 * empty and nothing is marked. Without a MenuListener host, entries neither load on click nor act
 * on Right.
 */
package com.welvetro.access.snavigation.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.R;
import com.welvetro.access.listener.MenuListener;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.snavigation.SNavigationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu of the side-navigation home. Each entry names a screen by its menu id; OK on an entry
 * hands it to the host's MenuListener.headerFocused, and Right hands the key to
 * MenuListener.onKeyDown, which collapses the menu. While the menu is collapsed its entries take
 * no focus (clearFocus); expanding gives focus back to the loaded entry (resetFocus).
 */
public class SMenuFragment extends Fragment {

    /**
     * The screen shown when the home opens without a SELECTED_ID extra.
     */
    private static final String FIRST_SCREEN = "3";

    /** The placeholder icon of each entry, in the order of the entries. */
    private static final int[] ICONS = {R.drawable.snav_icon_search, R.drawable.snav_icon_live_tv,
            R.drawable.snav_icon_guide, R.drawable.snav_icon_free_access, R.drawable.snav_icon_apps,
            R.drawable.snav_icon_tutorials, R.drawable.snav_icon_profile};

    /**
     * The order fixes positions: ICONS[position] and indexOf both depend on it, so a new entry
     * needs its icon at the same index.
     */
    private final List<HeaderItem> items = new ArrayList<>();
    private MenuListener menuListener;
    private VerticalGridView menuList;
    /**
     * An empty string means no entry is marked; setSelectedId maps null to empty, so this is never
     * null.
     */
    private String selectedId = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that is not a MenuListener leaves this null, and every use below checks for that.
        if (context instanceof MenuListener) {
            menuListener = (MenuListener) context;
        }
    }

    @Override
    public void onDetach() {
        menuListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.snav_menu_fragment, container, false);
        // Rebuilt on every view creation; clearing first keeps a recreated view from doubling the
        // entries.
        items.clear();
        items.add(new HeaderItem("1", getString(R.string.snav_menu_search), ""));
        items.add(new HeaderItem("3", getString(R.string.snav_menu_live_tv), ""));
        items.add(new HeaderItem("10", getString(R.string.snav_menu_guide), ""));
        items.add(new HeaderItem("2", getString(R.string.snav_menu_free_access), ""));
        items.add(new HeaderItem("4", getString(R.string.snav_menu_apps), ""));
        items.add(new HeaderItem("Tutorial", getString(R.string.snav_menu_tutorials), ""));
        items.add(new HeaderItem("11", getString(R.string.snav_menu_profile), ""));

        menuList = view.findViewById(R.id.menu_list);
        menuList.setAdapter(new MenuAdapter());
        // The list starts collapsed, with its entries unable to take focus.
        clearFocus();

        // The host handles a SELECTED_ID extra in its onCreate, after this view exists. Posted, the
        // first screen is loaded only when nothing was loaded there.
        view.post(() -> {
            if (menuListener != null && getActivity() instanceof SNavigationActivity
                    && ((SNavigationActivity) getActivity()).fragmentStack.isEmpty() && selectedId.isEmpty()) {
                // FIRST_SCREEN is "3", the second entry, so the first screen is loaded and marked
                // without focusing the menu.
                HeaderItem first = findItem(FIRST_SCREEN);
                setSelectedId(first.getStrId());
                menuListener.headerFocused(first);
            }
        });
        return view;
    }

    /**
     * An unknown id falls back to the first entry instead of returning null.
     */
    private HeaderItem findItem(String menuId) {
        for (HeaderItem item : items) {
            if (item.getStrId().equals(menuId)) {
                return item;
            }
        }
        return items.get(0);
    }

    private int indexOf(String menuId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getStrId().equals(menuId)) {
                return i;
            }
        }
        // -1 for an unknown id; setSelectedId then skips positioning, and resetFocus clamps it to
        // 0.
        return -1;
    }

    /**
     * Marks the entry of the loaded screen; it does not load anything.
     */
    public void setSelectedId(String menuId) {
        selectedId = menuId == null ? "" : menuId;
        // Before the view exists only the id is stored; the entries pick it up when they are first
        // bound.
        if (menuList == null) {
            return;
        }
        int index = indexOf(selectedId);
        if (index >= 0) {
            menuList.setSelectedPosition(index);
        }
        RecyclerView.Adapter<?> adapter = menuList.getAdapter();
        if (adapter != null) {
            // A full rebind repaints every entry, since the position of the previously marked
            // entry is not kept.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The collapsed menu keeps no focus and lets none of its entries take it.
     */
    public void clearFocus() {
        if (menuList == null) {
            return;
        }
        // Blocking descendants keeps D-pad moves from landing on entries, and making the list
        // itself unfocusable keeps it out of the focus search too.
        menuList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        menuList.setFocusable(false);
        menuList.clearFocus();
    }

    /**
     * Lets the entries take focus again and focuses the loaded one (the first entry when none is).
     */
    public void resetFocus() {
        if (menuList == null) {
            return;
        }
        menuList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // For example, an empty selectedId gives indexOf -1, which is clamped to 0, the first
        // entry.
        int index = Math.max(indexOf(selectedId), 0);
        menuList.setSelectedPosition(index);
        // The holder is null when that row is not laid out yet; the focus request then goes to the
        // list itself.
        RecyclerView.ViewHolder holder = menuList.findViewHolderForAdapterPosition(index);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            menuList.requestFocus();
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final TextView label;
            final ImageView icon;

            Holder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.snavMenuLabel);
                icon = itemView.findViewById(R.id.snavMenuIcon);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.snav_menu_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            HeaderItem item = items.get(position);
            holder.label.setText(item.getName());
            holder.icon.setImageResource(ICONS[position]);
            // The selected state comes only from selectedId, separate from focus, so the loaded
            // screen stays marked while focus moves.
            holder.itemView.setSelected(item.getStrId().equals(selectedId));
            // The starting colour is taken from the current focus, because a rebind does not fire
            // the focus listener.
            holder.label.setTextColor(holder.itemView.hasFocus() ? Color.BLACK : Color.WHITE);
            holder.itemView.setOnFocusChangeListener((v, hasFocus) ->
                    holder.label.setTextColor(hasFocus ? Color.BLACK : Color.WHITE));
            holder.itemView.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down presses are handled; key-up and every other key return false, so
                // the list's own D-pad moves keep working.
                if (event.getAction() != KeyEvent.ACTION_DOWN || menuListener == null) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return menuListener.onKeyDown(keyCode);
                }
                return false;
            });
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, because
                // positions can change after binding.
                int index = holder.getBindingAdapterPosition();
                if (index == RecyclerView.NO_POSITION || menuListener == null) {
                    return;
                }
                HeaderItem chosen = items.get(index);
                // The profile opens as its own screen; the loaded screen stays marked.
                if (!chosen.getStrId().equals("11")) {
                    setSelectedId(chosen.getStrId());
                }
                menuListener.headerFocused(chosen);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
