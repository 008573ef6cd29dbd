package com.tordevel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ProgressBarFragment extends Fragment {

    /**
     * This is null until onCreateView runs. The checks in onResume and onPause cover the case where
     * no view was created.
     */
    private AmplitudeProgressView progressView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // requireNonNull throws at once if getContext() returns null, before a view is built.
        Context context = Objects.requireNonNull(this.getContext());
        progressView = new AmplitudeProgressView(context);
        return progressView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (progressView != null) {
            // onPause undoes this registration. Keep the two paired so the view does not stay
            // registered.
            progressView.registerEventBus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressView != null) {
            progressView.unregisterEventBus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public static final class ProgressBarCompanion {
        private ProgressBarCompanion() {
        }
    }

    public static final ProgressBarCompanion companion = new ProgressBarCompanion();
    private static final String tag = ProgressBarFragment.class.getSimpleName();

    /**
     * Insertion-ordered. onDestroyView empties it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
