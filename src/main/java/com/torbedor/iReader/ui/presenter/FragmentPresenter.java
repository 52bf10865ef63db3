package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.ui.view.BaseView;

/**
 * Presenter bound to a fragment. The fragment forwards its lifecycle callbacks here; every hook
 * is a no-op by default, and handleMessage answers "not handled".
 */
public class FragmentPresenter<V extends BaseView> extends BasePresenter<V> {

    public FragmentPresenter(V view) {
        super(view);
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
