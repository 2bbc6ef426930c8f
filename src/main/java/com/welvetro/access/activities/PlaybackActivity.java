/*
 * Shows the playback layout and, on back, opens a details screen only for NPR-provider launches
 * that did not come from the favourites list.
 */
package com.welvetro.access.activities;

import android.os.Bundle;

import com.welvetro.access.R;

public class PlaybackActivity extends MasterActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		generateScreenOpen("Playback", getClass().getSimpleName());
	}

	@Override
	public void handleOnBackPressed() {

		// Favourites launches just close; NPR launches first open details for the intent's _Id and
		// provider.
		if(getIntent().getBooleanExtra("isFavoriteList",false)) {
			finish();
		}else{
			if(getIntent().getBooleanExtra("isNPRProvider",false)) {
				startActivity(YFDetailsActivity.createIntentYondoo(getApplicationContext(), getIntent().getStringExtra("_Id"), getIntent().getStringExtra("provider")));
				finish();
			}else{
				finish();
			}
		}

	}

}
