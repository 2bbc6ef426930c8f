/*
 * Keeps a list of HeaderItem built from the global style and shows it in a leanback vertical grid
 * through the inner adapter. loadItems runs when the view is created and on every resume, and it
 * replaces the list only when the style yields at least one entry. Two flags steer the focus.
 * collapsed is set by clearFocus and cleared by resetFocus. focusPending lets loadItems register a
 * single layout listener that calls resetFocus once rows exist. selectedId is read by
 * setSelectedId, resetFocus and the adapter's bind, which outlines the matching row.
 */
package com.welvetro.access.hospitality.fragment;

import android.content.Context;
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

import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.listener.MenuListener;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.StyleHospitalityNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu of the hospitality home, declared in its layout as R.id.menu_fragment. Its entries
 * are the style's globals.header.hospitality_navigation items (an action of "0" keeps an item out).
 * OK on an entry hands it to the host's MenuListener.headerFocused, which opens its screen; every
 * key pressed in the menu goes first to MenuListener.onKeyDown (RIGHT collapses the menu). The
 * menu holds the focus while no screen is shown; once the host collapses it (clearFocus) its
 * entries take no focus until resetFocus gives it back, on the entry of the screen shown.
 */
public class MenuFragment extends Fragment {

    /**
     * Shared by the adapter and getItems; loadItems refills this same instance in place rather
     * than replacing it.
     */
    private final List<HeaderItem> items = new ArrayList<>();
    private final MenuAdapter adapter = new MenuAdapter();
    /**
     * Set in onAttach only when the context implements MenuListener; while it is null, clicks and
     * keys in the menu do nothing.
     */
    private MenuListener listener;
    /**
     * Null until onCreateView, which is why clearFocus, resetFocus and setSelectedId test it
     * before use.
     */
    private VerticalGridView menuList;
    /** True while the host keeps the menu collapsed (clearFocus, until resetFocus). */
    private boolean collapsed;
    /**
     * Set when the first layout hook is registered and never cleared, so loadItems registers the
     * focus hook at most once per fragment instance.
     */
    private boolean focusPending;
    /** strId of the screen shown, outlined in the list. */
    private String selectedId = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MenuListener) {
            listener = (MenuListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View view = inflater.inflate(R.layout.hosp_menu_fragment, container, false);
        menuList = view.findViewById(R.id.menu_list);
        menuList.setAdapter(adapter);
        // Scrolling stops at both the top and bottom edges, so the first and last entries sit at
        // the list ends instead of being centered.
        menuList.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        // Loading here as well as in onResume fills the list as soon as the grid exists; a repeat
        // load rebuilds the list from scratch.
        loadItems();
        return view;
    }

    /** Called by the system and by the host by hand: the style may have arrived since. */
    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    /** Rebuilds the entries from the style; keeps them when the style has none yet. */
    private void loadItems() {
        List<HeaderItem> fresh = new ArrayList<>();
        // Any null link in the style chain throws, and the catch turns that into an empty result.
        try {
            StyleHeader header = SplashActivity.mStyleModel.getGlobals().getHeader();
            for (StyleHospitalityNavigation entry : header.getHospitalityNavigation()) {
                // An entry with action "0", an empty id or an empty title is skipped; for example,
                // three entries where one has action "0" give two rows.
                if (!"0".equals(entry.getAction()) && !entry.getId().isEmpty() && !entry.getTitle().isEmpty()) {
                    fresh.add(new HeaderItem(entry.getId(), entry.getTitle(), entry.getImg()));
                }
            }
        } catch (Exception e) {
            Logger.d("MenuFragment: no style yet " + e);
        }
        // With no valid entry the old rows stay, so a style that has not arrived yet never wipes a
        // menu already shown.
        if (fresh.isEmpty()) {
            return;
        }
        items.clear();
        items.addAll(fresh);
        adapter.notifyDataSetChanged();
        // Until the host first collapses the menu (the home opened on no screen) the menu takes
        // the focus once its entries are laid out.
        if (menuList != null && !collapsed && !focusPending) {
            focusPending = true;
            menuList.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Rows are not bound yet; the listener stays registered and runs again on the
                    // next layout pass.
                    if (menuList.getChildCount() == 0) {
                        return;
                    }
                    // Removed before focusing, so later layouts do not pull the focus back to the
                    // menu.
                    menuList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The host may have collapsed the menu between registering the hook and this
                    // layout pass.
                    if (!collapsed) {
                        resetFocus();
                    }
                }
            });
        }
    }

    public List<HeaderItem> getItems() {
        return items;
    }

    /** Outlines the entry of the screen shown and moves the list to it. */
    public void setSelectedId(String menuId) {
        // A null id is kept as "", which matches no entry because loadItems skips empty ids.
        selectedId = menuId == null ? "" : menuId;
        // Every row is rebound, so the old entry loses its outline and the new one gets it.
        adapter.notifyDataSetChanged();
        int position = positionOf(selectedId);
        if (menuList != null && position >= 0) {
            menuList.setSelectedPosition(position);
        }
    }

    /**
     * Linear search by strId; the first match wins when ids repeat, and -1 means not found.
     */
    private int positionOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getStrId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The collapsed menu: it lets go of the focus and takes none. */
    public void clearFocus() {
        if (menuList == null) {
            return;
        }
        // Set first, so a pending layout hook sees the collapse and does not take the focus back.
        collapsed = true;
        menuList.clearFocus();
        // Stops the rows from taking focus while the host works in the screen pane.
        menuList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        menuList.setFocusable(false);
    }

    /** The expanded menu: it takes focus again, on the entry of the screen shown (else the first). */
    public void resetFocus() {
        if (menuList == null) {
            return;
        }
        collapsed = false;
        menuList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // An id missing from the list falls back to 0, as for "" or a removed entry; with entries
        // "2" and "12" and selectedId "12", the position is 1.
        int position = Math.max(positionOf(selectedId), 0);
        if (items.isEmpty()) {
            return;
        }
        // The holder is null when that row is not laid out, for example when it is scrolled out of
        // view; the grid is then moved to the position and asked for the focus itself.
        RecyclerView.ViewHolder holder = menuList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            menuList.setSelectedPosition(position);
            menuList.requestFocus();
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hosp_menu_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            HeaderItem item = items.get(position);
            holder.title.setText(item.getName());
            // An empty icon URL skips the loader and shows the default icon, which is also the
            // loader's placeholder.
            if (!item.getIcon().isEmpty()) {
                ImageLoader.loadImage(getActivity(), item.getIcon(), R.drawable.hosp_menu_icon, null, null, holder.icon);
            } else {
                holder.icon.setImageResource(R.drawable.hosp_menu_icon);
            }
            // The outline follows selectedId, so a rebind after setSelectedId moves it.
            holder.itemView.setSelected(item.getStrId().equals(selectedId));
            holder.itemView.setOnClickListener(v -> {
                // Read at click time because the holder may now show another position; NO_POSITION
                // means the row is being removed.
                int at = holder.getBindingAdapterPosition();
                if (at == RecyclerView.NO_POSITION || listener == null) {
                    return;
                }
                HeaderItem chosen = items.get(at);
                Logger.d("MenuFragment chose " + chosen);
                // The outline moves before the host opens the screen, so the new screen's entry is
                // already marked.
                setSelectedId(chosen.getStrId());
                listener.headerFocused(chosen);
            });
            // Only key-down events go to the host. Key-up events, and every key while there is no
            // listener, return false and pass to the default handling.
            holder.itemView.setOnKeyListener((v, keyCode, event) ->
                    event.getAction() == KeyEvent.ACTION_DOWN && listener != null && listener.onKeyDown(keyCode));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;

            Holder(View view) {
                super(view);
                icon = view.findViewById(R.id.hospMenuIcon);
                title = view.findViewById(R.id.hospMenuTitle);
            }
        }
    }
}
