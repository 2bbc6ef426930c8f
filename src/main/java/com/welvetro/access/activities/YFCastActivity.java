/*
 * Hosts the cast-detail screen. Two static factory methods build launch intents carrying CAST and
 * COMEFROM plus either a YondooResultModel under DATA or PROVIDER and POSTER strings. onCreate
 * inflates the layout, hides the top header and adds a YFCastFragment to the container only on
 * first creation.
 */
package com.welvetro.access.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.Row;

import com.welvetro.access.R;
import com.welvetro.access.fragment.YFCastFragment;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;

public class YFCastActivity extends MasterActivity implements CustomRowHeaderPresenter.OnHeaderRowListener {

    /**
     * Static reference to the root layout, readable from any class; it is reassigned in every
     * onCreate and not cleared in onDestroy, so it points at the layout of the most recently
     * created instance.
     */
    public static RelativeLayout yfCastContainer;
    private LinearLayout topHeader;

    /**
     * The extras keyed CAST, DATA and COMEFROM are meant to be read from this activity's intent by
     * whatever code handles them.
     */
    public static Intent createIntentCast(Context context, String cast, YondooResultModel allData, int cameFrom){
        Intent myIntent = new Intent(context, YFCastActivity.class);
        myIntent.putExtra("CAST", cast);
        myIntent.putExtra("DATA", allData);
        myIntent.putExtra("COMEFROM", cameFrom);
        return myIntent;
    }

    /**
     * Variant for callers holding only strings: no DATA extra is set, so any reader of DATA gets
     * nothing.
     */
    public static Intent createIntentCast(Context context, String cast, String provider, String img, int cameFrom){
        Intent myIntent = new Intent(context, YFCastActivity.class);
        myIntent.putExtra("CAST", cast);
        myIntent.putExtra("PROVIDER", provider);
        myIntent.putExtra("POSTER", img);
        myIntent.putExtra("COMEFROM", cameFrom);
        return myIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in effect before any view is inflated.
        setTheme(R.style.MovieDetail);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yf_cast);
        generateScreenOpen("CastDetail", getClass().getSimpleName());
        yfCastContainer = findViewById(R.id.yfCastContainer);
        topHeader = findViewById(R.id.topHeader);
        topHeader.setVisibility(View.GONE);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            YFCastFragment castDetail = new YFCastFragment();

            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.yf_cast_container, castDetail)
                    .commit();
        }

    }

    /**
     * No result is set, so a caller that used startActivityForResult receives RESULT_CANCELED.
     */
    @Override public void handleOnBackPressed(){
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Header row clicks are ignored on this screen.
     */
    @Override
    public void onItemClick(String itemName, long headerId, int actionPosition, Row row) {

    }
}
