/*
 * Search screen that stacks three fragments in one container and shows one at a time: history when
 * the trimmed input is empty, keyword suggestions while typing, and results after a search. A
 * TextWatcher switches between history and suggestions as the text changes. onSearch writes the
 * keyword into the box with the watcher muted, shows the results and starts the search. After
 * recreation, the fragments are found again by tag rather than added anew.
 */
package com.draralio.sdk.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.search.history.SearchHistoryFragment;
import com.draralio.sdk.ui.search.keyword.KeywordFragment;
import com.draralio.sdk.ui.search.result.SearchResultFragment;

/**
 * 搜索页: 输入框为空时显示历史, 输入中显示联想, 搜索后显示结果
 */
public class YlSearchActivity extends FragmentActivity {
    private EditText mInput;
    private SearchHistoryFragment mHistory;
    private KeywordFragment mKeyword;
    private SearchResultFragment mResult;
    /**
     * True only while onSearch sets the text, so the watcher does not switch to suggestions.
     */
    private boolean mSettingText;

    public static void start(Context context) {
        Intent intent = new Intent(context, YlSearchActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yl_activity_search);
        // After recreation the fragment manager already holds the fragments, so they are looked up
        // by their tags.
        if (savedInstanceState != null) {
            mHistory = (SearchHistoryFragment) getSupportFragmentManager().findFragmentByTag("search_history");
            mKeyword = (KeywordFragment) getSupportFragmentManager().findFragmentByTag("search_keyword");
            mResult = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag("search_result");
        }
        // A fresh launch, or any tag not found, creates all three fragments with only history
        // visible.
        if (mHistory == null || mKeyword == null || mResult == null) {
            mHistory = new SearchHistoryFragment();
            mKeyword = new KeywordFragment();
            mResult = new SearchResultFragment();
            // commitNow attaches the fragments before the watcher or the buttons can call showOnly
            // or search on them.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_container, mHistory, "search_history")
                    .add(R.id.search_container, mKeyword, "search_keyword")
                    .add(R.id.search_container, mResult, "search_result")
                    .hide(mKeyword).hide(mResult)
                    .commitNow();
        }
        mInput = findViewById(R.id.et_search);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mSettingText) return;
                String text = s.toString().trim();
                // Whitespace-only input trims to empty and brings back the history view.
                if (TextUtils.isEmpty(text)) {
                    showOnly(mHistory);
                } else {
                    showOnly(mKeyword);
                    mKeyword.search(text);
                }
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) return;
                onSearch(text);
                // History is recorded only for taps on the search button; onSearch itself does not
                // record.
                recordHistory(text);
            }
        });
        findViewById(R.id.iv_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hides all three and then shows one. commitAllowingStateLoss avoids the exception a plain
     * commit throws after state has been saved.
     */
    private void showOnly(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .hide(mHistory).hide(mKeyword).hide(mResult)
                .show(fragment)
                .commitAllowingStateLoss();
    }

    public void onSearch(String keyword) {
        // The flag is set before setText and cleared after it, because setText runs the watcher
        // synchronously.
        mSettingText = true;
        mInput.setText(keyword);
        // Puts the cursor at the end of the inserted keyword.
        mInput.setSelection(keyword.length());
        mSettingText = false;
        showOnly(mResult);
        mResult.search(keyword);
    }

    public void recordHistory(String keyword) {
        mHistory.recordHistory(keyword);
    }
}
