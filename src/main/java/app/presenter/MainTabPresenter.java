/*
 * Presenter for the main tab fragment. It fetches the search keywords into the shared
 * APP.mSearchKeys, but only while that list is still null, and then asks the fragment to refresh
 * its book library. It also registers an account-change callback in onCreate and removes it in
 * onDestroy. Both callback methods return false.
 */
package app.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {

    public MainTabPresenter(MainTabFragment view) {
        super(view);
    }

    public void loadSearchKeys() {
        if (APP.mSearchKeys == null) {
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int event, Object param) {
                    // Only event 5 with a String payload is handled; every other event is ignored.
                    if (event == 5 && param != null && param instanceof String) {
                        try {
                            // A response without "body" throws here. The catch below logs it, and
                            // the list stays null, so a later call fetches again.
                            JSONArray array = new JSONObject((String) param).optJSONObject("body").optJSONArray("keywords");
                            // The list is replaced even when no keywords arrive, so later calls
                            // skip the request. Empty strings are dropped.
                            APP.mSearchKeys = new ArrayList<>();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    String key = array.optString(i);
                                    if (!TextUtils.isEmpty(key)) {
                                        APP.mSearchKeys.add(key);
                                    }
                                }
                            }
                            getView().refreshBookLibrary();
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            });
            httpRequest.doGet(URL.appendURLParam(URL.URL_GET_SEARCH_KEYS));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy so the account singleton does not keep this
        // presenter after the fragment is gone.
        Account.getInstance().addAccountChangeCallback(accountChangeCallback);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldIcon, String newIcon) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldIcon, String newIcon) {
            isViewAttached();
            return false;
        }
        
    };
}
