/*
 * Shows a content provider's profile page: a follow header built from the Provider passed in the
 * intent, with that provider's videos fetched over the network below it. The type extra picks both
 * the layout manager and the adapter. Type 1 gives a single-column list whose taps open the detail
 * page; any other value gives a three-column grid whose taps open the little video player at the
 * tapped item. Both adapters read the shared mVideos list, which loadVideos refills. Tapping the
 * header toggles follow state with a request, and the header and Provider change only when that
 * request succeeds.
 */
package com.draralio.sdk.ui.cp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.ToastUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.little.LittlePageConfig;
import com.draralio.sdk.ui.little.YLLittleType;
import com.draralio.sdk.ui.little.YLLittleVideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布者主页: 头部(头像、名字、签名、关注), 下面是他的视频。
 * type 1 为横版(PGC)单列列表, 点开进详情; 其余为竖版(UGC)三列封面, 点开进小视频播放页。
 */
public class CpDetailActivity extends FragmentActivity {
    /**
     * Comes from the intent extra; follow() changes its follow flag in place once a request
     * succeeds.
     */
    private Provider mProvider;
    /**
     * Defaults to 0 when the extra is missing, which selects the grid layout.
     */
    private int mType;
    /**
     * Shared by both adapters and by openLittle; only loadVideos' success callback replaces its
     * contents.
     */
    private final List<MediaInfo> mVideos = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private FollowViewHolder mHeader;

    /**
     * A null context or provider makes this a no-op. The Provider travels as an extra and is read
     * back with getSerializableExtra in onCreate.
     */
    public static void start(Context context, Provider provider, int type) {
        if (context == null || provider == null) return;
        Intent intent = new Intent(context, CpDetailActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("type", type);
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProvider = (Provider) getIntent().getSerializableExtra("provider");
        mType = getIntent().getIntExtra("type", 0);
        // Finishing before setContentView means no views are built when the provider extra is
        // missing.
        if (mProvider == null) {
            finish();
            return;
        }
        setContentView(R.layout.yl_activity_cp_detail);
        FrameLayout headContainer = findViewById(R.id.cp_head_container);
        // The header holder is created against the container and added by hand; it is not part of
        // the RecyclerView.
        mHeader = FollowViewHolder.createViewHolder(headContainer);
        headContainer.addView(mHeader.itemView);
        mHeader.bindData(mProvider);
        // The position argument is ignored, so every click the holder reports toggles follow
        // state.
        mHeader.setOnClickListener(new FollowViewHolder.OnItemViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                follow();
            }
        });
        RecyclerView recycler = findViewById(R.id.rv_cp_video);
        // Layout manager and adapter use the same type test, so the PGC list never ends up in the
        // grid or the reverse.
        recycler.setLayoutManager(mType == 1 ? new LinearLayoutManager(this) : new GridLayoutManager(this, 3));
        mAdapter = mType == 1 ? new PgcAdapter() : new UgcAdapter();
        recycler.setAdapter(mAdapter);
        loadVideos();
    }

    /**
     * Sends the provider id and user hash. On success the list is replaced; on error the old items
     * stay and only a toast appears.
     */
    private void loadVideos() {
        Map<String, String> params = new HashMap<>();
        params.put("cp_id", mProvider.getId());
        params.put("user_hash", YLUser.getInstance().getUserHash());
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.CP_VIDEOS), params, new YLCallBack<MediaList>() {
            @Override
            public void onSuccess(MediaList data) {
                // Clearing first means a null or empty reply leaves an empty list rather than
                // stale items.
                mVideos.clear();
                if (data != null && data.getData() != null) mVideos.addAll(data.getData());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                ToastUtil.show(CpDetailActivity.this, msg);
            }
        });
    }

    /**
     * Not logged in: the user gets a toast and no request is sent.
     */
    private void follow() {
        if (!YLUser.getInstance().isLogin()) {
            ToastUtil.show(this, R.string.yl_like_comment_must_login);
            return;
        }
        // The new state is the inverse of the current flag. Followed now gives follow false and
        // is_del "1"; not followed gives follow true and is_del "0". The value is final, so the
        // callback applies the state that was requested.
        final boolean follow = !mProvider.isFollowd();
        Map<String, String> params = new HashMap<>();
        params.put("cp_id", mProvider.getId());
        params.put("user_hash", YLUser.getInstance().getUserHash());
        params.put("is_del", follow ? "0" : "1");
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.CP_FOLLOW), params, new YLCallBack<BaseEntity>() {
            @Override
            public void onSuccess(BaseEntity data) {
                // A null entity counts as success here; only a non-null entity that reports not ok
                // stops the update and shows its message.
                if (data != null && !data.isOk()) {
                    ToastUtil.show(CpDetailActivity.this, data.getMsg());
                    return;
                }
                mProvider.setFollowd(follow);
                mHeader.updateFollow(follow);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                ToastUtil.show(CpDetailActivity.this, msg);
            }
        });
    }

    /**
     * Passes the items from the tapped position to the end, so the tapped video comes first. With
     * 10 videos, tapping index 3 sends 7 items. The builder copies the subList into a new
     * ArrayList, so the player does not depend on mVideos afterwards.
     */
    private void openLittle(int position) {
        LittlePageConfig config = new LittlePageConfig.Builder()
                .setLittleType(YLLittleType.KS)
                .setMediaList(mVideos.subList(position, mVideos.size()))
                .build();
        YLLittleVideoActivity.start(this, config);
    }

    private class PgcAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return PgcViewHolder.createViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((PgcViewHolder) holder).bindData(mVideos.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item at the position captured when the row was bound.
                    FeedConfig.jump(v.getContext(), mVideos.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mVideos.size();
        }
    }

    private class UgcAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One CpVideoViewHolder serves as the factory and binder for every row; the row holders
         * themselves are its InnerViewHolder instances.
         */
        private final CpVideoViewHolder mBinder = new CpVideoViewHolder();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return mBinder.onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            mBinder.onBindViewHolder((CpVideoViewHolder.InnerViewHolder) holder, position, mVideos.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLittle(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mVideos.size();
        }
    }
}
