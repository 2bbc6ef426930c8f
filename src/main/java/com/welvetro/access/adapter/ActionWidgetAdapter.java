/*
 * Drives the top navigation bar of the leanback screens. The adapter attaches itself to a
 * HorizontalGridView, holds ActionModel entries and renders each one as a text label or an icon,
 * highlighting the entry whose id equals selectedId. Styling comes from the global header in
 * SplashActivity.mStyleModel when it exists, with an accent-color fallback. Clicks dispatch by id:
 * "1" opens search, "2" opens YFActivity, "3" opens LiveTVActivity and "4" opens AppActivity. A
 * title containing "On Demand" opens a web screen instead. Most branches pause the EPG player by
 * broadcast and then call pausePlayer. Downward focus targets depend on the current activity name.
 */
package com.welvetro.access.adapter;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.AppActivity;
import com.welvetro.access.activities.LiveTVActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SearchActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.WebActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.ActionModel;

import java.util.ArrayList;

public class ActionWidgetAdapter extends RecyclerView.Adapter {

    private final ArrayList<ActionModel> mActionsList;
    /**
     * Assigned only by the three-argument constructor, and inflation, resources, image loading and
     * navigation all go through it.
     */
    private MasterActivity mCtx;
    /**
     * Compared against "" + the entry id on every bind; a click rewrites it for every position
     * except 0 and 8.
     */
    private String selectedId;

    static class ViewHolder extends RecyclerView.ViewHolder {
        protected View actionSelector;
        protected TextView actionButton;
        protected ImageView actionImage;
        protected LinearLayout actionLayout;

        public ViewHolder(View v) {
            super(v);
            actionSelector = itemView.findViewById(R.id.action_selector);
            actionButton = itemView.findViewById(R.id.action_button);
            actionImage = itemView.findViewById(R.id.action_image);
            actionLayout = itemView.findViewById(R.id.action_layout);
            // Makes the row reachable with the D-pad; onBindViewHolder may later turn this off per
            // entry.
            actionLayout.setFocusable(true);
            actionLayout.setFocusableInTouchMode(true);
        }
    }

    /**
     * Starts with an empty list; entries arrive later through addActions, and mCtx and selectedId
     * are set after the chained constructor has already attached the adapter.
     */
    public ActionWidgetAdapter(MasterActivity ctx, HorizontalGridView horizontalGridView, String selected) {
        this(horizontalGridView, new ArrayList<>());
        mCtx = ctx;
        selectedId = selected;
    }

    public ActionWidgetAdapter(HorizontalGridView horizontalGridView, ArrayList<ActionModel> actions) {
        // Aligning to both edges keeps the grid from scrolling past its first and last items as
        // focus moves.
        horizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_BOTH_EDGE);
        horizontalGridView.setAdapter(this);
        mActionsList = new ArrayList<>();
        if (actions != null) {
            addActions(actions);
        }
    }

    /**
     * Appends without removing duplicates, then rebinds every row.
     */
    public void addActions(ArrayList<ActionModel> args) {
        mActionsList.addAll(args);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item itself; the parent is
        // passed only so the layout params resolve.
        View contactView = LayoutInflater.from(mCtx)
                .inflate(R.layout.action_item, parent, false);
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
        final ActionModel action = mActionsList.get(position);
        ((ViewHolder) baseHolder).actionButton.setText(action.getStyleScreen().getTitle());
        ((ViewHolder) baseHolder).actionLayout.setTag(action);

        // An empty image string means a text-only entry. With an image, only id "1" shows its
        // icon, at the navigation icon size; for any other id with an image, both the label and
        // the icon are hidden.
        if(action.getStyleScreen().getImg().equalsIgnoreCase("")){
            ((ViewHolder) baseHolder).actionButton.setVisibility(View.VISIBLE);
            ((ViewHolder) baseHolder).actionImage.setVisibility(View.GONE);
        }else {
            if(action.getStyleScreen().getId().equals("1")) {
                ((ViewHolder) baseHolder).actionImage.getLayoutParams().width = mCtx.getResources().getDimensionPixelSize(R.dimen.top_naviagation_icon_width);
                ((ViewHolder) baseHolder).actionImage.getLayoutParams().height = mCtx.getResources().getDimensionPixelSize(R.dimen.top_naviagation_icon_height);
                ((ViewHolder) baseHolder).actionImage.setVisibility(View.VISIBLE);
            }else{
                ((ViewHolder) baseHolder).actionImage.setVisibility(View.GONE);
            }
            ((ViewHolder) baseHolder).actionButton.setVisibility(View.GONE);
            // A failed load falls back to the search icon, and DiskCacheStrategy.ALL caches both
            // the source and the transformed image.
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.ic_action_search)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // The image is requested only while the activity reports itself running.
            if(mCtx.isActivityRunning)
                ImageLoader.loadImage(mCtx, action.getStyleScreen().getImg(), null, requestOptions, ((ViewHolder) baseHolder).actionImage);

        }

        // The selected entry gets a white label and the others a mid-gray one. For example, with
        // selectedId "3" only the entry whose id is "3" is drawn white.
        if (("" + action.getStyleScreen().getId()).equalsIgnoreCase(selectedId)) {
            ((ViewHolder) baseHolder).actionButton.setSelected(true);
            ((ViewHolder) baseHolder).actionButton.setTextColor(mCtx.getResources().getColor(R.color.colorWhite, mCtx.getTheme()));
        } else {
            ((ViewHolder) baseHolder).actionButton.setSelected(false);
            ((ViewHolder) baseHolder).actionButton.setTextColor(mCtx.getResources().getColor(R.color.colorMidGray, mCtx.getTheme()));
        }

        // Routes D-pad down to the main button of the current screen; on any other activity the
        // default focus search applies.
        String activityName = mCtx.getCurrentActivity();
        if(activityName.equals(YFActivity.class.getCanonicalName())){
            ((ViewHolder) baseHolder).actionLayout.setNextFocusDownId(R.id.btnWatchNow);
        }else if(activityName.equals(LiveTVActivity.class.getCanonicalName())){
            ((ViewHolder) baseHolder).actionLayout.setNextFocusDownId(R.id.lnrYondoo);
        }else if(activityName.equals(AppActivity.class.getCanonicalName())){
            ((ViewHolder) baseHolder).actionLayout.setNextFocusDownId(R.id.btnAppWatchNow);
        }

        ((ViewHolder) baseHolder).actionLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Positions 0 and 8 never move the highlight. Clicking position 3 with id "3" sets
                // selectedId to "3" and repaints every row, while clicking position 0 leaves the
                // previous highlight in place.
                if (position != 0 && position != 8) {
                    selectedId = "" + action.getStyleScreen().getId();
                    notifyItemRangeChanged(0, getItemCount());//Required to re-paint the selected action
                }

                // Search is opened for a result with request code 2, after the EPG pause
                // broadcast, and the YFActivity trailer is stopped.
                if(action.getStyleScreen().getId().equalsIgnoreCase("1")){
                    mCtx.sendBroadcast(new Intent("ACTION_EPG_PLAYER_PAUSE").setPackage(mCtx.getPackageName()));
                    Intent mIntent = new Intent(mCtx, SearchActivity.class);
                    mCtx.startActivityForResult(mIntent, 2);
                    YFActivity.stopTrailer();
                }else if(action.getStyleScreen().getId().equalsIgnoreCase("2")){
                    // If the user is already on YFActivity the click does nothing more; this early
                    // return also skips pausePlayer below.
                    String activityName = mCtx.getCurrentActivity();
                    if(activityName.equals(YFActivity.class.getCanonicalName())){
                        return;
                    }
                    mCtx.sendBroadcast(new Intent("ACTION_EPG_PLAYER_PAUSE").setPackage(mCtx.getPackageName()));
                    Intent intent = new Intent(mCtx, YFActivity.class);
                    intent.putExtra("MODE", 1);
                    mCtx.startActivity(intent);
                }else if(action.getStyleScreen().getId().equalsIgnoreCase("3")){
                    String activityName = mCtx.getCurrentActivity();
                    // Same guard for the live TV screen: no broadcast, no new activity and no
                    // pausePlayer when it is already in front.
                    if(activityName.equals(LiveTVActivity.class.getCanonicalName())){
                        return;
                    }
                    mCtx.sendBroadcast(new Intent("ACTION_EPG_PLAYER_PAUSE").setPackage(mCtx.getPackageName()));
                    Intent intent = new Intent(mCtx, LiveTVActivity.class);
                    intent.putExtra("MODE", 1);
                    mCtx.startActivity(intent);
                    // The trailer is released rather than stopped when leaving for live TV.
                    YFActivity.realeseTrailer();
                }else if(action.getStyleScreen().getTitle().contains("On Demand")){
                    Intent mIntent = new Intent(mCtx, WebActivity.class);
                    mIntent.putExtra("URL", String.valueOf(action.getStyleScreen().getUrl()));
                    mCtx.startActivity(mIntent);
                    YFActivity.realeseTrailer();
                }else if(action.getStyleScreen().getId().equalsIgnoreCase("4")){
                    String activityName = mCtx.getCurrentActivity();
                    if(activityName.equals(AppActivity.class.getCanonicalName())){
                        return;
                    }
                    mCtx.sendBroadcast(new Intent("ACTION_EPG_PLAYER_PAUSE").setPackage(mCtx.getPackageName()));
                    Intent intent = new Intent(mCtx, AppActivity.class);
                    mCtx.startActivity(intent);
                    YFActivity.realeseTrailer();
                }else{
                    // Any other entry only shows a notice, though a click on a position other than
                    // 0 or 8 has already moved the highlight.
                    mCtx.showMessageToUser(R.string.coming_soon);
                }

                // Runs after every branch that did not return early; it acts only when the current
                // activity is LiveTVActivity.
                pausePlayer();
            }
        });
        // Search icons start mid-gray here, and the focus listener below switches them between
        // white and mid-gray.
        if(action.getStyleScreen().getTitle().contains("Search")){
            int colorList = mCtx.getResources().getColor(R.color.colorMidGray, mCtx.getTheme());
            ((ViewHolder) baseHolder).actionImage.setImageTintList(ColorStateList.valueOf(colorList));
        }

        // An action value of "0" makes the entry unfocusable so the D-pad skips it, although its
        // click listener stays set.
        if(action.getStyleScreen().getAction().equalsIgnoreCase("0")){
            ((ViewHolder) baseHolder).actionLayout.setFocusable(false);
            ((ViewHolder) baseHolder).actionLayout.setFocusableInTouchMode(false);
        }else{
            ((ViewHolder) baseHolder).actionLayout.setFocusable(true);
            ((ViewHolder) baseHolder).actionLayout.setFocusableInTouchMode(true);
        }

        // When the style model exists but has no globals, none of the branches run and the
        // selector keeps the color from its layout.
        if (SplashActivity.mStyleModel != null) {
            if (SplashActivity.mStyleModel.getGlobals() != null) {
                StyleHeader header = SplashActivity.mStyleModel.getGlobals().getHeader();
                if (header != null) {
                    ((ViewHolder) baseHolder).actionSelector.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(header.getFocusColor(), "#ffffff")));
                    // The margin string must hold four space-separated tokens in top, right,
                    // bottom, left order. For example, "10px 20px 10px 20px" is stripped of "px",
                    // parsed, and each value is scaled with getViewHeight before being applied.
                    String textMargin = action.getStyleScreen().getTextMargin();
                    if(textMargin.length() > 0){
                        int top = mCtx.getViewHeight(Integer.parseInt(textMargin.split(" ")[0].replace("px", "")));
                        int right = mCtx.getViewHeight(Integer.parseInt(textMargin.split(" ")[1].replace("px", "")));
                        int bottom = mCtx.getViewHeight(Integer.parseInt(textMargin.split(" ")[2].replace("px", "")));
                        int left = mCtx.getViewHeight(Integer.parseInt(textMargin.split(" ")[3].replace("px", "")));
                        LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpText.setMargins(left, top, right, bottom);
                        ((ViewHolder) baseHolder).actionLayout.setLayoutParams(lpText);

                        // The icon gets the same margins, while the label receives only the top
                        // and bottom values, as padding.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(left, top, right, bottom);
                        ((ViewHolder) baseHolder).actionImage.setLayoutParams(lp);
                        ((ViewHolder) baseHolder).actionButton.setPadding(0, top ,0, bottom);
                    }

                    // Only the first token is used: "24px 1.2" yields 24, which getMultiplierSize
                    // scales before it is set as the text size.
                    String fontSize = header.getFontSize();
                    if(fontSize.length() > 0){
                        String value  = fontSize.split(" ")[0].replace("px", "");
                        ((ViewHolder) baseHolder).actionButton.setTextSize(mCtx.getMultiplierSize(Float.parseFloat(value)));
                    }
                    // Applies the header's font family to the label on every bind.
                    mCtx.getCustomFont(((ViewHolder) baseHolder).actionButton, header.getFontFamily());
                } else {
                    ((ViewHolder) baseHolder).actionSelector.setBackgroundColor(mCtx.getResources().getColor(R.color.colorAccent, mCtx.getTheme()));
                }
            }
        }else{
            ((ViewHolder) baseHolder).actionSelector.setBackgroundColor(mCtx.getResources().getColor(R.color.colorAccent, mCtx.getTheme()));
        }

        ((ViewHolder) baseHolder).actionLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the selector and whitening the search icon marks the focused entry.
                if (hasFocus) {
                    int colorFocus = v.getContext().getResources().getColor(R.color.colorWhite, mCtx.getTheme());
                    ((ViewHolder) baseHolder).actionSelector.setVisibility(View.VISIBLE);
                    if(action.getStyleScreen().getTitle().contains("Search")){
                        ((ViewHolder) baseHolder).actionImage.setImageTintList(ColorStateList.valueOf(colorFocus));
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the selector's space, so the row does not
                    // shift as focus moves.
                    int color = v.getContext().getResources().getColor(R.color.colorMidGray, mCtx.getTheme());
                    ((ViewHolder) baseHolder).actionSelector.setVisibility(View.INVISIBLE);
                    if(action.getStyleScreen().getTitle().contains("Search")){
                        ((ViewHolder) baseHolder).actionImage.setImageTintList(ColorStateList.valueOf(color));
                    }
                }
            }
        });

    }

    /**
     * Releases the live TV player through a static call, and only when the current activity is
     * LiveTVActivity.
     */
    public void pausePlayer(){
        String activityName = mCtx.getCurrentActivity();
        if(activityName.equals(LiveTVActivity.class.getCanonicalName())){
            LiveTVActivity.release();
        }
    }

    @Override
    public int getItemCount() {
        return mActionsList.size();
    }
}
