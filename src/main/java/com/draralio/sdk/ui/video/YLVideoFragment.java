package com.draralio.sdk.ui.video;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.inter.OnItemClickListener;
import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.ui.recycle.IViewHolderCreator;
import com.draralio.sdk.common.ui.recycle.ViewAttachedToWindowListener;
import com.draralio.sdk.common.ui.recycle.YLMultiRecycleAdapter;
import com.draralio.sdk.common.ui.recycle.YLRecycleAdapter;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.YLUIUtil;
import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.player.ylplayer.engine.YLMultiPlayerEngine;
import com.draralio.sdk.player.ylplayer.ui.PGCPlayerUI;
import com.draralio.sdk.reprotlib.ReporterEngine;
import com.draralio.sdk.reprotlib.body.UserEvent;
import com.draralio.sdk.reprotlib.body.UserPage;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.album.AlbumItemHolder;
import com.draralio.sdk.ui.album.AlbumPopFragment;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.feed.LoadingFooterHolder;
import com.draralio.sdk.ui.video.holder.INewIntent;
import com.draralio.sdk.ui.video.holder.OnHeadClickListener;
import com.draralio.sdk.ui.video.holder.VideoAdItemHolder;
import com.draralio.sdk.ui.video.holder.VideoAlbumHolder;
import com.draralio.sdk.ui.video.holder.VideoHeaderHolder;
import com.draralio.sdk.ui.video.holder.VideoItemHolder;
import com.draralio.sdk.uibase.ui.widget.LoadingView;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.view.PGCPlayerAdUI;

/**
 * Detail page for one video. It holds a player at the top and a list below with the creator
 * header, an optional album header, ad items, related videos and a footer.
 */
public class YLVideoFragment extends YLBaseFragment<YLVideoPresenter> implements INewIntent {
    public final static String TAG = "YL_VIDEO_DETAIL";
    private YLMultiRecycleAdapter multiAdapter;
    private RecyclerView recyclerView;
    /**
     * Created in initView. onBackPressed and onDestroyView call it without a null check, so
     * initView must have run before them.
     */
    private YLMultiPlayerEngine playerEngine;
    private FrameLayout playerContainer;
    private LoadingView loadingView;
    private RelativeLayout rootLayout;
    private ImageView mediaCover;
    private VideoHeaderHolder videoHeader;
    private AlbumPopFragment mAlbumFragment;
    /**
     * The media the current album popup was built for. animateOpenAlbumList compares it by
     * reference to decide whether to rebuild the popup.
     */
    private MediaInfo mAlbumMedia;
    private VideoAlbumHolder albumHeader;
    private FrameLayout adBottomBanner;
    private PGCPlayerAdUI pgcPlayerAdUI;

    public static YLVideoFragment newInstance() {
        return new YLVideoFragment();
    }

    /**
     * Switches the page to a new video in this order: store it as current, reload the related
     * data, tell the presenter, then play. Null input does nothing.
     */
    @Override
    public void onNewIntent(MediaInfo info) {
        if (info == null) return;
        presenter.setCurrentMedia(info);
        //刷新数据
        presenter.requestData();
        //更换当前video_id
        presenter.onNewIntent();
        //播放视频
        playVideo(presenter.getCurrentMedia());
    }

    /**
     * Does nothing until the player and the current media both exist. When shown, it plays the
     * current media again on a posted task only if checkResume returns false. When hidden, it asks
     * the engine to pause that media.
     */
    @Override
    protected void onShow(boolean isShow) {
        super.onShow(isShow);
        if (playerEngine == null) return;
        if(presenter.getCurrentMedia() == null) return;

        if (isShow) {
            if (!playerEngine.checkResume(presenter.getCurrentMedia())) {
                playerContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        playVideo(presenter.getCurrentMedia());
                    }
                });
            }
        } else {
            playerEngine.checkPause(presenter.getCurrentMedia());
        }
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.yl_fragment_video_new, null);
    }

    @Override
    public void initView(View root) {
        rootLayout = root.findViewById(R.id.root_layout);
        recyclerView = root.findViewById(R.id.ui_recycler_relation);
        mediaCover = root.findViewById(R.id.iv_media_cover);
        playerContainer = root.findViewById(R.id.player_layout);
        // Gives the player a 16:9 box as wide as the screen. For example, a width of 1080 gives a
        // height of 1080 * 9 / 16 = 607, with integer division.
        int width = FSScreen.getScreenWidth(rootLayout.getContext());
        int height = width * 9 / 16;

        ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
        params.width = width;
        params.height = height;
        playerContainer.setLayoutParams(params);
        loadingView = root.findViewById(R.id.ui_loading);
        adBottomBanner = root.findViewById(R.id.ad_banner_container);

        // Created before the engine so it can be passed to the controller now. Its ad engines are
        // set later in onAdEngineCreate.
        pgcPlayerAdUI = new PGCPlayerAdUI();

        // The engine is bound to playerContainer with looping turned off. Its controller is a
        // PGCPlayerUI that shows the default back button and uses pgcPlayerAdUI as its item UI.
        playerEngine = YLMultiPlayerEngine.getEngineByContainer(playerContainer, 1, "PAGE_DETAIL")
                .videoLoop(false)
                .withController(
                        new PGCPlayerUI()
                                .showBackDefault(true)
                                .itemUI(pgcPlayerAdUI))
        ;
        loadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                presenter.requestData();
            }
        });
        initRecyclerView();
    }

    /**
     * Copies the presenter's pre-roll, pause and post-roll ad engines into the ad UI. It must run
     * after the presenter has created them, because it only passes along whatever the getters
     * return at that moment.
     */
    void onAdEngineCreate() {
        pgcPlayerAdUI.setPreAdEngine(presenter.getPreAdEngine());
        pgcPlayerAdUI.setPauseAdEngine(presenter.getPauseAdEngine());
        pgcPlayerAdUI.setPostAdEngine(presenter.getPostAdEngine());
    }


    /**
     * Builds one multi-adapter from an ad item adapter and a related-video adapter. It adds a
     * creator header, an album header only when there is an album, and a footer, and its data
     * comes from presenter.getRelateList().
     */
    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        YLRecycleAdapter<IAdEngine> adAdapter = new YLRecycleAdapter<IAdEngine>().itemCreator(
                new IViewHolderCreator<IAdEngine>() {
                    @Override
                    public BaseViewHolder<IAdEngine> createViewHolder(Context context, ViewGroup vGroup, int viewType) {
                        return new VideoAdItemHolder(context, vGroup);
                    }
                });


        YLRecycleAdapter<MediaInfo> itemAdapter = new YLRecycleAdapter<MediaInfo>()
                .itemCreator(new IViewHolderCreator<MediaInfo>() {
                    @Override
                    public BaseViewHolder<MediaInfo> createViewHolder(Context context, ViewGroup vGroup, int viewType) {
                        return new VideoItemHolder(context, vGroup);
                    }
                }).clickListener(new OnItemClickListener<MediaInfo>() {
                    @Override
                    public void onClick(View view, int position, MediaInfo data) {
                        onNewIntent(data);
                        scrollToTop();

                        if(FeedConfig.getInstance().getOnRelateVideoListener() != null && data != null){
                            FeedConfig.getInstance().getOnRelateVideoListener().onRelateClick(data.getVideo_id());
                        }
                    }
                }).viewAttachListener(new ViewAttachedToWindowListener<VideoItemHolder>() {
                    @Override
                    public void onViewAttachedToWindow(VideoItemHolder holder) {
                        // Reports a related video as shown each time its holder is attached to the
                        // window with data, using the holder's adapter position.
                        if(holder.getData() != null)
                            ReporterEngine.instance().reportVideoShow(holder.getData(),holder.getViewHolderPosition());
                    }

                    @Override
                    public void onViewDetachedFromWindow(VideoItemHolder holder) {

                    }
                });

        // Created here, ahead of the adapter, rather than inside its creator. This lets
        // updateCpInfo, getCoolContainer and getBannerContainer use it before the list has laid
        // out, and the creator returns this same instance.
        videoHeader = new VideoHeaderHolder(getContext(), recyclerView);


        multiAdapter = new YLMultiRecycleAdapter().itemAdapter(adAdapter, itemAdapter)
                .headCreator(new IViewHolderCreator<Object>() {
                    @Override
                    public BaseViewHolder<Object> createViewHolder(Context context, ViewGroup vGroup, int viewType) {
                        videoHeader
                                .setOnHeadClickListener(new OnHeadClickListener() {
                                    @Override
                                    public void onClick(View view, int position) {
                                        presenter.onHeadViewClick(view, position);
                                    }
                                });
                        return videoHeader;
                    }
                });
        // Decided once, when the view is built. The album header holder is only made when the
        // adapter asks for it, so updateAlbumInfo does nothing until then.
        if (presenter.hasAlbum()) {
            multiAdapter.headCreator(new IViewHolderCreator<Object>() {
                @Override
                public BaseViewHolder<Object> createViewHolder(Context context, ViewGroup vGroup, int viewType) {
                    albumHeader = new VideoAlbumHolder(context, vGroup);
                    albumHeader.setOnHeadClickListener(
                            new OnHeadClickListener() {
                                @Override
                                public void onClick(View view, int position) {
                                    //打开专辑列表界面
                                    animateOpenAlbumList();
                                }
                            }
                    );
                    // Fills the header from the current media when it is created, because updates
                    // sent before this point were dropped.
                    albumHeader.updateAlbumInfo(presenter.getCurrentMedia());
                    return albumHeader;
                }
            });
        }

        multiAdapter.footCreator(new IViewHolderCreator<Object>() {
            @Override
            public BaseViewHolder<Object> createViewHolder(Context context, ViewGroup vGroup, int viewType) {
                LoadingFooterHolder testHolder = new LoadingFooterHolder(context, vGroup);
                // The footer always uses the NO_DATA style.
                testHolder.upDateLoadingStyle(LoadingFooterHolder.Style.NO_DATA);
                return testHolder;
            }
        });

        multiAdapter.setDataList(presenter.getRelateList());
        recyclerView.setAdapter(multiAdapter);
    }

    /**
     * The scroll is posted when the list is in the middle of a layout pass and applied at once
     * otherwise.
     */
    private void scrollToTop() {
        if (recyclerView != null) {

            // scrolling is not allowed while RecyclerView is computing a layout, so defer it
            if (recyclerView.isComputingLayout()) {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                });
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }


    /**
     * Plays only when the page is shown and the engine exists. A media with an empty or missing
     * video_id stops the player instead. In any other state it only logs whether the page is
     * shown.
     */
    void playVideo(MediaInfo currentInfo) {
        if (isShow() && playerEngine != null) {
            //is shown, do play action
            if (currentInfo != null && !TextUtils.isEmpty(currentInfo.getVideo_id())) {
                playerEngine.play(currentInfo, playerContainer, R.id.iv_media_cover);
            } else {
                playerEngine.stop();
            }
        } else {
            FSLogcat.e(TAG, "当前状态：" + isShow());
        }
    }

    public void updateCpInfo(MediaInfo mediaInfo) {
        if (videoHeader != null) {
            videoHeader.updateCpInfo(mediaInfo);
        }
    }

    public void updateAlbumInfo(MediaInfo mediaInfo) {
        if (albumHeader != null) {
            albumHeader.updateAlbumInfo(mediaInfo);
        }
    }


    /**
     * Hides the loading view and refreshes the whole list once related data has arrived.
     */
    public void notifyRelateListChanged() {
        if (loadingView != null) loadingView.dismiss();
        if (multiAdapter != null) {
            multiAdapter.notifyDataSetChange();
        }
    }

    public void updateFollow(Provider provider) {
        if (videoHeader != null) {
            videoHeader.updateFollow(provider);
        }
    }


    private void animateOpenAlbumList() {
        MediaInfo mediaInfo = presenter.getCurrentMedia();
        if (mediaInfo == null) return;
        if (mediaInfo.getAlbumInfo() == null) return;

        // Created with the current media whenever that media differs from the one it was built
        // for. Otherwise later opens only show that same fragment again.
        if (mAlbumFragment == null || mAlbumMedia != mediaInfo) {
            mAlbumFragment = AlbumPopFragment.newInstance(AlbumItemHolder.STYLE_PGC, mediaInfo);
            mAlbumMedia = mediaInfo;
            YLUIUtil.FragmentOperate.with(getChildFragmentManager())
                    .bottomAnimation()
                    .replace(R.id.album_frag_content, mAlbumFragment);
        } else {
            YLUIUtil.FragmentOperate.with(getChildFragmentManager())
                    .bottomAnimation()
                    .show(mAlbumFragment);
        }

        // The album click is reported on every open, whether the popup was rebuilt or only shown.
        ReporterEngine.instance().reportAlbumEvent(UserPage.FEED, UserEvent.ALBUM_CLICK, mediaInfo.getAlbumInfo().getAlbum_id(),
                mediaInfo.getVideo_id(), mediaInfo.getAlbumInfo().getOrder_num()
        );

    }

    public void pausePlayer() {
        if (playerEngine != null) playerEngine.pause();
    }

    public void resumePlayer() {
        if (playerEngine != null) playerEngine.resume();
    }

    /**
     * Back closes full screen first, then a visible album popup, and only then falls back to the
     * default handling.
     */
    @Override
    public boolean onBackPressed() {
        if (playerEngine.exitFull()) {
            return true;
        } else if (mAlbumFragment != null && mAlbumFragment.isVisible()) {
            mAlbumFragment.hideSelf();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the engine after the base class has torn down the view.
        playerEngine.release();
    }

    public ViewGroup getCoolContainer() {
        return videoHeader.getCoolContainer();
    }

    public ViewGroup getBannerContainer() {
        return videoHeader.getBannerContainer();
    }

    public ViewGroup getBottomBannerContainer() {
        return adBottomBanner;
    }

    public void loadCoverImage(MediaInfo data) {
        if (data != null) {
            // Shows the cover image, with a placeholder until it loads. Null data leaves the
            // current cover as it is.
            ImageLoader.loadWithDefault(mediaCover, data.getImage(), R.drawable.yl_ui_bg_video_place_holder);
        }
    }

    /**
     * The root layout is returned as the container for interstitial ads.
     */
    public ViewGroup getInterAdContainer() {
        return rootLayout;
    }

    public void upDateLoadingState(LoadingView.Type type) {
        if (loadingView != null) {
            // Forces the loading view visible before showing the type, because
            // notifyRelateListChanged may have dismissed it.
            loadingView.setVisibility(View.VISIBLE);
            loadingView.show(type);
        }
    }
}
