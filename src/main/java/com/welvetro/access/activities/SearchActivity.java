/*
 * Runs a search screen driven by a remote or keyboard: a six-column keypad of A–Z and 0–9 plus
 * clear, space and backspace buttons edit a StringBuilder that is mirrored into an EditText after
 * each change. A SearchFragment shows the results and plays video. That video is stopped whenever
 * keypad or button focus changes, and released on pause, on destroy and on a pause broadcast.
 * D-pad right from the keypad's last column, backspace or voice moves focus into the fragment. A
 * microphone permission result either repeats the voice click or explains the need in a dialog.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvetro.access.R;
import com.welvetro.access.adapter.KeypadAdapter;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.fragment.SearchFragment;
import com.welvetro.access.network.APIClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Search screen with an on-screen keypad and a results fragment
 */
public class SearchActivity extends MasterActivity implements SearchFragment.OnSearchListener, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Holds the typed query, and each edit rewrites the EditText from it, so the two stay equal as
     * long as the text is changed only through this screen.
     */
    public StringBuilder stringBuilderValue = new StringBuilder();
    public EditText mEditText;
    public ImageView imgClear, imgSpace, imgBackspace, imgVoice;
    public View searchContainer;
    private SearchFragment mSearchFragment;
    private RecyclerView mRecyclerView;
    /**
     * Handed to every keypad item and attached to the three buttons. It maps hardware digit keys
     * 0–9 to appended characters, so pressing 5 while the clear button has focus appends "5". Any
     * other key leaves keyCode empty and nothing is appended. It returns false so the key still
     * gets its normal handling.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                String keyCode = "";
                switch (i) {
                    case KeyEvent.KEYCODE_0:
                        keyCode = "0";
                        break;
                    case KeyEvent.KEYCODE_1:
                        keyCode = "1";
                        break;
                    case KeyEvent.KEYCODE_2:
                        keyCode = "2";
                        break;
                    case KeyEvent.KEYCODE_3:
                        keyCode = "3";
                        break;
                    case KeyEvent.KEYCODE_4:
                        keyCode = "4";
                        break;
                    case KeyEvent.KEYCODE_5:
                        keyCode = "5";
                        break;
                    case KeyEvent.KEYCODE_6:
                        keyCode = "6";
                        break;
                    case KeyEvent.KEYCODE_7:
                        keyCode = "7";
                        break;
                    case KeyEvent.KEYCODE_8:
                        keyCode = "8";
                        break;
                    case KeyEvent.KEYCODE_9:
                        keyCode = "9";
                        break;
                }

                if (!keyCode.trim().isEmpty()) {
                    search(keyCode);
                }
            }
            return false;
        }
    };
    /**
     * Registered for both the pause action and screen-on, but onReceive acts only on the pause
     * action.
     */
    private PausePlayerReceiver receiver = new PausePlayerReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("Search", getClass().getSimpleName());
        setContentView(R.layout.activity_search);

        registerBroadcastReceiver(this, receiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        registerBroadcastReceiver(this, receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        View rootContent = findViewById(android.R.id.content);
        // Asks the platform to block assist capture of the whole window, through reflection.
        setAssistBlocked(rootContent, true);
        // Init must come first because setData uses the RecyclerView and the button views it looks
        // up.
        Init();
        setData();
        // The keypad and button focus listeners set in setData call mSearchFragment, which is only
        // assigned here.
        mSearchFragment = new SearchFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.search_container, mSearchFragment).commit();
    }

    @Override
    public void handleOnBackPressed() {
        // Calls the application's franchise check before closing the screen.
        MyApplication.checkFranchiseLoadScreen(this);
        finish();
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    public void onItemSelected(Object item) {

    }

    private void setData() {
        StringBuilder stringBuilder = new StringBuilder();
        // Builds "A,B,…,Z,0,…,9," and then removes the trailing comma, so the split yields 36
        // keys: six full rows of six. Position 5 is "F" and position 35 is "9".
        for (char i = 'A'; i <= 'Z'; i++) {
            stringBuilder.append(i).append(",");
        }
        for (char j = '0'; j <= '9'; j++) {
            stringBuilder.append(j).append(",");
        }
        if (stringBuilder.length() > 0)
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));

        List<String> keyList = new ArrayList<>(Arrays.asList(stringBuilder.toString().split(",")));
        KeypadAdapter keyPadAdapter = new KeypadAdapter(this, keyList, keyListener);
        mRecyclerView.setAdapter(keyPadAdapter);
        keyPadAdapter.notifyDataSetChanged();
        keyPadAdapter.setOnItemClickListener(new KeypadAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // A click appends the key's text, the same path the digit-key listener uses.
                search(keyList.get(position));
            }

            @Override
            public void onFocusChange(View itemView) {
                // Moving focus across the keypad stops the fragment's video.
                mSearchFragment.stopVideo();
            }
        });

        imgClear.setOnFocusChangeListener(this);
        imgSpace.setOnFocusChangeListener(this);
        imgBackspace.setOnFocusChangeListener(this);

        imgClear.setOnClickListener(this);
        imgSpace.setOnClickListener(this);
        imgBackspace.setOnClickListener(this);
    }

    /**
     * Appends and rewrites the whole EditText, so the field always shows the full query.
     */
    private void search(String keyCode) {
        stringBuilderValue.append(keyCode);
        mEditText.setText(stringBuilderValue.toString());
    }

    private void Init() {
        mRecyclerView = findViewById(R.id.recyclerViewKP);
        // Six columns must match the pos % 6 check in dispatchKeyEvent that detects the rightmost
        // column.
        GridLayoutManager lm = new GridLayoutManager(this, 6);
        lm.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setHasFixedSize(true);

        mEditText = findViewById(R.id.editText);
        imgClear = findViewById(R.id.imgClear);
        imgSpace = findViewById(R.id.imgSpace);
        imgBackspace = findViewById(R.id.imgBackspace);
        imgVoice = findViewById(R.id.imgVoice);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.search_title);
        imgClear.setOnKeyListener(keyListener);
        imgSpace.setOnKeyListener(keyListener);
        imgBackspace.setOnKeyListener(keyListener);
        searchContainer = findViewById(R.id.searchContainer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the fragment's video on every pause, and onDestroy releases it again.
        mSearchFragment.releaseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
        mSearchFragment.releaseVideo();
    }

    @Override
    public void onFocusChange(View view, boolean gainFocus) {
        // Focus on any of the three buttons stops the video. The focused button is tinted black
        // and the unfocused one white.
        mSearchFragment.stopVideo();

        int id = view.getId();
        if (id == R.id.imgClear) {
            ImageView imgClear = findViewById(R.id.imgClear);
            if (gainFocus) {
                imgClear.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                imgClear.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else if (id == R.id.imgSpace) {
            ImageView imgSpace = findViewById(R.id.imgSpace);
            if (gainFocus) {
                imgSpace.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                imgSpace.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else if (id == R.id.imgBackspace) {
            ImageView imgBackspace = findViewById(R.id.imgBackspace);
            if (gainFocus) {
                imgBackspace.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                imgBackspace.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            final View view = this.getCurrentFocus();
            if (view == null) return super.dispatchKeyEvent(event);
            if (view.getId() == R.id.keypadParent) {
                // The keypad item's tag is read as its position. Position 11 gives 11 % 6 = 5, the
                // last column ("L"), so focus moves to the results; position 10 gives 4 and normal
                // navigation continues.
                int pos = (int) view.getTag();
                // last column of the 6-column keypad moves focus to the results
                if (pos % 6 == 5) {
                    mSearchFragment.setFocus();
                    return true;
                }
            } else if (view.getId() == R.id.imgBackspace) {
                // Backspace and voice have nothing to their right on the keypad side, so D-pad
                // right from them also jumps to the results.
                mSearchFragment.setFocus();
                return true;
            } else if (view.getId() == R.id.imgVoice) {
                mSearchFragment.setFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imgClear) {
            try {
                // Clearing first cancels any API request in flight; a failure there is only logged
                // and the text is still cleared.
                APIClient.cancelAPIRequest();
            } catch (Exception e) {
                Logger.e(e);
            }
            stringBuilderValue.setLength(0);
            mEditText.setText(stringBuilderValue.toString());
        } else if (id == R.id.imgSpace) {
            // Appends to the builder and passes the builder itself as the new text.
            mEditText.setText(stringBuilderValue.append(" "));
        } else if (id == R.id.imgBackspace) {
            // Backspace on an empty query does nothing; "AB" becomes "A".
            if (stringBuilderValue.length() != 0)
                mEditText.setText(stringBuilderValue.deleteCharAt(stringBuilderValue.length() - 1));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 with a first result of granted repeats the voice click. Any other
        // code, an empty result or a denial shows a dialog whose button calls moveToPermission.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imgVoice.performClick();
        } else {
            String message = getString(R.string.microphone_permission_message);
            showMessageDialog(message, getString(R.string.microphone_permission_tittle), v -> {
                moveToPermission();
            });
        }
    }

    /**
     * Looks up the public View.setAssistBlocked(boolean). If it is missing or the call fails, the
     * exception is logged and the view is left unchanged.
     */
    private void setAssistBlocked(View view, boolean blocked) {
        try {
            Method setter = View.class.getMethod("setAssistBlocked", boolean.class);
            setter.invoke(view, blocked);
        } catch (NoSuchMethodException e) {
            Logger.e(e);
        } catch (InvocationTargetException e) {
            Logger.e(e);
        } catch (IllegalAccessException e) {
            Logger.e(e);
        }
    }

    private class PausePlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-on broadcasts also arrive here and are ignored; only the pause action
            // releases the video.
            if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                mSearchFragment.releaseVideo();
            }
        }
    }


}
