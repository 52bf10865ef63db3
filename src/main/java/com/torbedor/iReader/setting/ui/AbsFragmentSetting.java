/*
 * Base preference fragment that passes each lifecycle callback on to an optional presenter and
 * keeps a HandlerMessageHelper in step with the fragment's pause, resume, stop and destroy.
 * onAttach stores the host activity as a fallback Handler.Callback when the activity implements
 * one, and creates the helper if none exists yet. handleMessage offers each message to the
 * presenter first and then to that activity. Subclasses also get helpers that show or hide the
 * host's progress dialog, which need the host to be an ActivityBase, and helpers that find, add or
 * remove preferences by key.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.ListView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

import settings.SettingHelper;

import java.lang.ref.WeakReference;

public abstract class AbsFragmentSetting<P extends FragmentPresenter> extends PreferenceFragment implements Handler.Callback, BaseView<P> {

    public SettingHelper settingHelper;

    public P presenter;

    public ListView listView;

    public HandlerMessageHelper messageHelper = null;

    /**
     * Held weakly so the fragment does not keep the host activity alive; get() can return null and
     * is checked before use.
     */
    public WeakReference<Handler.Callback> callbackRef;

    @Override
    public void setPresenter(P p) {
        this.presenter = p;
    }

    /**
     * Returns null until onAttach or onActivityCreated has created the helper.
     */
    public Handler getHandler() {
        if (messageHelper != null) {
            return messageHelper.getHandler();
        } else {
            return null;
        }
    }

    public void showProgressDialog3(String title) {
        ((ActivityBase) getActivity()).showProgressDialog(title);
    }

    public void hideProgressDialog2() {
        ((ActivityBase) getActivity()).hideProgressDialog();
    }

    public HandlerMessageHelper createMessageHelper() {
        return new HandlerMessageHelper<>(getActivity(), this, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        // The presenter is asked first, and a true result stops the message before the activity
        // sees it.
        if (presenter != null) {
            result = presenter.handleMessage(msg);
            if (result) {
                return true;
            }
        }
        // Reached only when there is no presenter or the presenter declined; the activity's answer
        // becomes the result, and false is returned when no activity callback is held.
        if (callbackRef != null && callbackRef.get() != null) {
            result = callbackRef.get().handleMessage(msg);
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the helper made in onAttach with a new one that is built after the activity's
        // onCreate has run.
        messageHelper = createMessageHelper();
        if (presenter != null) {
            presenter.onActivityCreated(savedInstanceState);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Handler.Callback) {
            callbackRef = new WeakReference<>((Handler.Callback) activity);
        }
        if (presenter != null) {
            presenter.onAttach(activity);
        }

        // Gives getHandler a helper as soon as the fragment is attached, before onActivityCreated
        // runs.
        if (messageHelper == null) {
            messageHelper = createMessageHelper();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingHelper = new SettingHelper();
        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onAttach having created messageHelper; the helper calls in onPause, onStop and
        // onDestroy are not null-checked.
        messageHelper.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
            presenter.destroyUI();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroyView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        messageHelper.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        messageHelper.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        // Assumes onViewCreated found the list view; its background is cleared on every resume.
        listView.setBackgroundDrawable(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        messageHelper.onStop();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks up the standard list id that PreferenceFragment uses; the padding is removed so
        // the rows reach the edges.
        listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setPadding(0, 0, 0, 0);
            // Below API 21 the themed selector is set here; on newer versions the list keeps its
            // default selector.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                listView.setSelector(R.drawable.theme_item_bg_selector);
            }
        }
        if (presenter != null) {
            presenter.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * 用其他方式显示进度框
     */
    public void showProgressDialogWithCallback(String title, APP.ProgressCallback pc, Object obj) {
        ((ActivityBase) getActivity()).showProgressDialog(title, pc, obj);
    }

    public void removePreference2(String key) {
        // A key with no matching preference is ignored.
        Preference pref = findPreference(key);
        if (pref != null) {
            getPreferenceScreen().removePreference(pref);
        }
    }

    public void addPreferenceScreen(String category, String title, String key) {
        // The title argument is the lookup and stored key and the key argument is the shown title;
        // a nested screen is added to the category only when nothing already has that key, so
        // repeated calls add nothing.
        Preference p = findPreference(title);
        PreferenceGroup category_general = (PreferenceGroup) findPreference(category);

        if (p == null) {
            p = getPreferenceManager().createPreferenceScreen(getActivity());
            p.setTitle(key);
            p.setKey(title);
            category_general.addPreference(p);
        }
    }

    public Preference getOrAddRightIconPreference(String key,String title){
        // Returns the existing preference for key, or creates a PreferenceRightIcon with the given
        // title, appends it to the root screen and returns it; later calls with the same key reuse
        // it.
        Preference item=findPreference(key);
        if(item==null){
            PreferenceRightIcon icon=new PreferenceRightIcon(getActivity());
            item=icon;
            icon.setTitle(title);
            item.setKey(key);
            getPreferenceScreen().addPreference(item);
        }
        return item;
    }
}
