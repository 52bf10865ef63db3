/*
 * A loading screen for a plugin action, showing an animated ball progress bar and a status line
 * that the presenter can update. When loading fails, showError swaps the progress bar for an error
 * view; tapping that view restores the progress bar and asks the presenter to run the same action
 * again. The static factories place the action in the fragment's arguments under the key "url".
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.presenter.LoadPluginPresenter;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {

    public BallProgressBar progressBar;
    public TextView progressText;
    public View errorView;

    public LoadPluginFragment() {

        setPresenter(new LoadPluginPresenter(this));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are assigned here, so setProgressText and showError must not be relied on
        // before the view has been created. Only setProgressText checks for null.
        View rootView = inflater.inflate(R.layout.pluginfragment_layout, null);
        progressBar = rootView.findViewById(R.id.loading_progressBar);
        progressBar.startBallAnimation();
        progressText = rootView.findViewById(R.id.progress);
        errorView = rootView.findViewById(R.id.error);
        return rootView;
    }

    /**
     * Copies the caller's entries into a new Bundle, so the caller's own Bundle is not the one
     * stored as the arguments.
     */
    public static LoadPluginFragment newInstance(Bundle extras) {
        LoadPluginFragment fragment = new LoadPluginFragment();
        Bundle data = new Bundle();
        data.putAll(extras);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * The action string is stored under the "url" key.
     */
    public static LoadPluginFragment newInstance(String action) {
        Bundle extras = new Bundle();
        extras.putString("url", action);
        return newInstance(extras);
    }

    public void setProgressText(String message) {
        // Calls made before onCreateView has run are ignored rather than failing.
        if (progressText != null) {
            progressText.setText(message);
        }
    }

    /**
     * Stops and hides the progress bar and shows the error view. Each call replaces the error
     * view's click listener, and the retry always uses the action passed to the latest call.
     */
    public void showError(final String action) {
        progressBar.setVisibility(View.GONE);
        progressBar.stopBallAnimation();
        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the loading state before calling back, so the presenter can report
                // progress or call showError again.
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startBallAnimation();
                mPresenter.onAction(action);
            }
        });
    }
}
