/*
 * Creates a bare ProgressBar as the fragment's whole view, using the container's context when
 * there is one so the bar takes that parent's theme. The FrameLayout params with CENTER gravity
 * centre it in a frame parent.
 */
package com.welvetro.access.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

/** A loading spinner centred over the screen, shown while rows load. */
public class SpinnerSupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(container != null ? container.getContext() : requireContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(layoutParams);
        return progressBar;
    }
}
