/*
 * Hosts the movie-detail screen. Four static factory methods build launch intents keyed MOVIE,
 * plus either DATA with a YondooResultModel or PROVIDER with a string, plus COMEFROM. The two
 * non-search variants fix COMEFROM at 0. onCreate applies the detail theme, inflates the layout,
 * records the screen open, hides the top header and adds a YFDetailFragment only on first
 * creation. onResume requests a fade transition, and back finishes with RESULT_OK.
 */
package com.welvetro.access.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.leanback.widget.Row;

import com.welvetro.access.R;
import com.welvetro.access.fragment.YFDetailFragment;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;

public class YFDetailsActivity extends MasterActivity implements CustomRowHeaderPresenter.OnHeaderRowListener {

    /**
     * Static handle to the root layout; each onCreate overwrites it and onDestroy leaves it set,
     * so it refers to the latest instance.
     */
    public static RelativeLayout yfDetailContainer;
    private LinearLayout topHeader;

    /**
     * The plain variants always send COMEFROM 0, while the ForSearch variants let the caller
     * choose the value, so two launches with the same MOVIE can still be told apart by origin.
     */
    public static Intent createIntentYondoo(Context context, String mediaId, YondooResultModel allData){
        Intent myIntent = new Intent(context, YFDetailsActivity.class);
        myIntent.putExtra("MOVIE", mediaId);
        myIntent.putExtra("DATA", allData);
        myIntent.putExtra("COMEFROM", 0);
        return myIntent;
    }

    /**
     * Sends PROVIDER instead of DATA, so the extras carry no YondooResultModel.
     */
    public static Intent createIntentYondoo(Context context, String mediaId, String provider){
        Intent myIntent = new Intent(context, YFDetailsActivity.class);
        myIntent.putExtra("MOVIE", mediaId);
        myIntent.putExtra("PROVIDER", provider);
        myIntent.putExtra("COMEFROM", 0);
        return myIntent;
    }

    public static Intent createIntentYondooForSearch(Context context, String mediaId, YondooResultModel allData, int cameFrom){
        Intent myIntent = new Intent(context, YFDetailsActivity.class);
        myIntent.putExtra("MOVIE", mediaId);
        myIntent.putExtra("DATA", allData);
        myIntent.putExtra("COMEFROM", cameFrom);
        return myIntent;
    }

    public static Intent createIntentYondooForSearch(Context context, String mediaId, String provider, int cameFrom){
        Intent myIntent = new Intent(context, YFDetailsActivity.class);
        myIntent.putExtra("MOVIE", mediaId);
        myIntent.putExtra("PROVIDER", provider);
        myIntent.putExtra("COMEFROM", cameFrom);
        return myIntent;
    }

    @Override
    public void handleOnBackPressed(){
        // RESULT_OK is set before finish so a caller that started this screen for a result sees OK
        // when the user leaves with back.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onItemClick(String itemName, long headerId, int actionPosition, Row row) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests fade-in/fade-out animations for the pending window transition each time the
        // activity comes to the foreground.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MovieDetail);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yf_details);
        generateScreenOpen("MovieDetail", getClass().getSimpleName());
        // Like the cast screen, the container is published through a static field and the top
        // header is hidden before the fragment is added.
        yfDetailContainer = findViewById(R.id.yfDetailContainer);
        topHeader = findViewById(R.id.topHeader);
        topHeader.setVisibility(View.GONE);
        // Skipped on recreation because the fragment manager restores the earlier YFDetailFragment
        // itself; adding again would duplicate it.
        if (savedInstanceState == null) {
            YFDetailFragment movieDetail = new YFDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.yf_detail_container, movieDetail)
                    .commit();

        }
    }
}
