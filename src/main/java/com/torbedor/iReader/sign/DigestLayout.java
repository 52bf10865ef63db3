/*
 * Bookshelf header view that inflates bookshelf_digest_layout and binds three sections: the
 * sign-in row, the digest card and the weekly read-time view. refresh takes a bit flag and binds
 * one section: sign data from BookshelfSignManager.getSignDataOrDefault goes into bindSignInfo,
 * the next digest into bindDigest, and read time is delegated to ReadTimeHelper. Remote images
 * load through VolleyLoader with the target view tagged by cache key, so only the latest request
 * may set the bitmap. Clicks on the digest views and sign row reach onClick, which tags digest
 * views with the calendar flag and forwards them to the listener from setClickListener.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import app.bookshelf.sign.BookshelfSignManager;
import app.bookshelf.sign.ReadTimeHelper;
import app.bookshelf.sign.NoticeList;
import app.util2.BitmapUtil;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.Proxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.RoundImageView;

import eventcache.ClickStatHelper;

import web.WebNavigator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestLayout extends LinearLayout implements View.OnClickListener
{

    public LinearLayout signLayout;
    public ImageView signIcon;
    public TextView signView;
    public AutoScrollTextView signTip;

    public TextView digestText;
    public RoundImageView digestMedia;

    public LinearLayout titleLayout;
    public FrameLayout imageLayout;
    public RelativeLayout bottomLayout;
    public View divider;//分割线
    public ImageView rightArrow;//右箭头
    public OnClickListener clickListener;
    /**
     * Mirrors whether the last bound digest had mDataType == 1; stays false until bindDigest runs.
     */
    public boolean isCalendar;

    public DigestLayout(Context context)
    {
        super(context);
        initView(context);
    }


    public DigestLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public TextView getDigestText()
    {
        return digestText;
    }

    public ImageView getDigestImage()
    {
        return digestMedia;
    }

    public DigestLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shows or hides the bottom bar and its divider together; the null checks allow calling it
     * even if the inflated layout lacks either view.
     */
    public void setBottomVisibility(int visibility)
    {
        if (bottomLayout != null)
            bottomLayout.setVisibility(visibility);

        if (divider != null)
            divider.setVisibility(visibility);
    }

    public LinearLayout getTitleLayout()
    {
        return titleLayout;
    }

    private void initViews()
    {
        signLayout = findViewById(R.id.sign_layout);
        bottomLayout = findViewById(R.id.sign_bottom_layout_id);
        divider = findViewById(R.id.line);
        signIcon = findViewById(R.id.sign_icon);
        signView = findViewById(R.id.sign_view);
        signTip = findViewById(R.id.sign_tip);
        digestText = findViewById(R.id.digest_text);
        titleLayout = findViewById(R.id.ll_title);
        rightArrow = findViewById(R.id.right_go);
        digestMedia = findViewById(R.id.digest_media);
        digestMedia.setRoundMode(2);
        // setCornerRadius is a static call on RoundImageView, not a setting on the digestMedia
        // instance.
        RoundImageView.setCornerRadius(Util.dipToPixel2(12));
        imageLayout = findViewById(R.id.fl_image);
    }

    // 4: 签到数据, 1: 书摘
    public void refresh(int dateId)
    {
        // Only one section is bound per call, checked in priority order 4, 1, 2; e.g. dateId 5
        // binds sign data only, 3 binds the digest only, and 0 binds nothing.
        if ((dateId & 4) == 4)
            bindSignData();
        else if ((dateId & 1) == 1)
            bindDigest();
        else if ((dateId & 2) == 2) // 2: 本周阅读时长
            ReadTimeHelper.syncReadTime((ReadTimeLayout) findViewById(R.id.read_time_layout));
    }

    /**
     * Takes the next digest from BookshelfSignManager; with none it returns and the previous
     * content stays on screen. Default digests show placeholder text and hide the image and arrow,
     * real ones show their text, image and arrow, and the titleLayout margins change to match.
     */
    private void bindDigest()
    {
        BookshelfSignManager bsm = BookshelfSignManager.getInstance();
        DigestData data = bsm.nextDigest();
        if (data == null)
            return;

        // 是否是日历
        isCalendar = data.mDataType == 1;
        LayoutParams params = (LayoutParams) titleLayout.getLayoutParams();
        if (data.isDefault)
        {
            // A net type of -1 is treated as offline and shows the no-network string in the
            // tertiary color instead of the default prompt.
            if (Device.getNetType() == -1)
            {
                digestText.setText(APP.getString(R.string.book_shelf_digest_no_network));
                digestText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            } else
            {
                digestText.setText(APP.getString(R.string.sign_default_text1));
                digestText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            }
            // Without an image the title uses the wider no-icon left margin plus 16dp on the
            // right.
            params.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left_without_icon);
            params.rightMargin = Util.dipToPixel2(16);

            digestMedia.setVisibility(View.GONE);
            rightArrow.setVisibility(GONE);
            imageLayout.setVisibility(View.GONE);
        } else
        {
            String digest = data.mDigest;

            digestMedia.setVisibility(View.VISIBLE);
            final String key = FileDownloadConfig.getDownloadFullIconPath(data.mPic);
            // The tag records which cache key this view currently expects; the next bind
            // overwrites it.
            digestMedia.setTag(R.id.bitmap_str_key, key);
            VolleyLoader.getInstance().get(data.mPic, key, new ImageListener()
            {
                @Override
                public void onErrorResponse(ErrorVolley error)
                {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate)
                {
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap))
                    {
                        // A response for an earlier digest carries a different cache key and is
                        // dropped, so a slow older download cannot replace the current image;
                        // invalid bitmaps and errors leave the view unchanged.
                        if (response.mCacheKey.equals(digestMedia.getTag(R.id.bitmap_str_key)))
                            digestMedia.setImageBitmap(response.mBitmap);
                    }
                }
            });
            imageLayout.setVisibility(View.VISIBLE);

            digestText.setText(digest);
            digestText.setTextColor(getResources().getColor(R.color.color_common_text_primary));

            rightArrow.setVisibility(VISIBLE);
            // The image variant uses the icon-aware left margin and no right margin.
            params.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left);
            params.rightMargin = 0;
        }
        // Reassigning the params makes the margin changes take effect in layout.
        titleLayout.setLayoutParams(params);
    }

    private void bindSignData()
    {
        NoticeList signInfo = BookshelfSignManager.getInstance().getSignDataOrDefault();
        bindSignInfo(signInfo);
    }

    /**
     * All four route to onClick; signTip gets its own listener in bindSignInfo.
     */
    private void setListeners()
    {
        digestText.setOnClickListener(this);
        digestMedia.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
    }

    public LinearLayout getSignLayout()
    {
        return signLayout;
    }

    public TextView getSignView()
    {
        return signView;
    }

    public boolean isCalendar()
    {
        return isCalendar;
    }

    @Override
    public void onClick(View v)
    {
        // The digest views get a Boolean tag holding the calendar flag so the outside listener can
        // tell calendar cards from digests; signLayout clicks are forwarded untagged.
        // setClickListener must have been called before the first click, because clickListener is
        // used without a null check.
        if (v == digestText || v == digestMedia || v == titleLayout)
        {
            v.setTag(isCalendar);
        }
        clickListener.onClick(v);
    }

    /**
     * Null input is ignored. A non-empty signText replaces the default signed or unsigned string,
     * and the icon chosen by signed state may be replaced by the remote iconUrl image. The tip
     * listener is replaced on every call and captures this signInfo, so clicks act on the latest
     * data.
     */
    public void bindSignInfo(final NoticeList signInfo)
    {
        if (signInfo == null)
            return;
        if (signInfo.signed)
        {
            signView.setText(!TextUtils.isEmpty(signInfo.signText) ? signInfo.signText : APP.getString(R.string.sign_signed));
            signIcon.setImageResource(R.drawable.get_welf);
        } else
        {
            signView.setText(!TextUtils.isEmpty(signInfo.signText) ? signInfo.signText : APP.getString(R.string.sign_unsigned));
            signIcon.setImageResource(R.drawable.gold);
        }

        // Texts and items come from the same NoticeList, so the index of the displayed text is
        // used below as the index into noticeItems.
        signTip.setTexts(signInfo.getNoticeTexts());
        signTip.setItems(signInfo.noticeItems);

        if (!TextUtils.isEmpty(signInfo.iconUrl))//签到图片
        {
            final String key = FileDownloadConfig.getDownloadFullIconPath(signInfo.iconUrl);
            signIcon.setTag(R.id.bitmap_str_key, key);
            VolleyLoader.getInstance().get(signInfo.iconUrl, key, new ImageListener()
            {
                @Override
                public void onErrorResponse(ErrorVolley error)
                {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate)
                {
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap))
                    {
                        if (response.mCacheKey.equals(signIcon.getTag(R.id.bitmap_str_key)))
                            signIcon.setImageBitmap(response.mBitmap);
                    }
                }
            });
        }

        signTip.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Repeated taps within the quick-click window are ignored.
                if (Util.inQuickClick())
                    return;
                List<NoticeList.NoticeItem> items = signInfo.noticeItems;
                int currentIndex = signTip.getTextIndex();
                // A null list or an index past the end of noticeItems ends the click silently.
                if (items==null||currentIndex>=items.size())
                {
                    return;
                }
                NoticeList.NoticeItem item = items.get(currentIndex);
                if (item==null)
                {
                    return;
                }
                // Type 1001 items request a rewarded video at the bookshelf position through
                // AdProxy; every other type opens its url.
                if (item.type == 1001)
                {
                    Proxy proxy = ProxyFactory.createProxy(AdProxy.class);
                    // When no AdProxy is created nothing plays, but the click event below is still
                    // reported.
                    if (proxy != null)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("reward_video_action", 100);
                        bundle.putString("reward_video_position", "video_bookshelf");
                        proxy.transact(bundle, new Callback()
                        {
                            @Override
                            public void onReply(Bundle params, Object... objs)
                            {
                                // The reply marks the reward as shown in BookshelfSignManager.
                                BookshelfSignManager.getInstance().markRewardShown();
                            }
                        });
                    }

                    // The ad click is logged under the bookshelf page with position
                    // "video_bookshelf" in the ext map.
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "bookshelf";
                    eventMapData.page_name = "书架页";
                    eventMapData.cli_res_type = "ad";
                    eventMapData.cli_res_id = "";
                    eventMapData.cli_res_name = "观看视频";

                    HashMap<String, String> extMap = new HashMap<>();
                    ClickStatHelper.putPosition(extMap, "video_bookshelf");
                    eventMapData.ext = extMap;
                    Util.clickEvent(eventMapData);

                } else
                {
                    String url = item.url;
                    // An item with an empty url neither opens anything nor logs a click.
                    if (!TextUtils.isEmpty(url))
                    {
                        Map<String, String> params = new ArrayMap<>();
                        // URL.appendURLParam adds parameters before WebNavigator opens the page;
                        // the click is then reported with the item's resource id and name under
                        // the digest page.
                        WebNavigator.openUrl(URL.appendURLParam(url), "");
                        params.put("cli_res_id", item.resId);
                        params.put("cli_res_name", item.resName);
                        params.put("page_type", "digest");
                        params.put("page_name", "书摘");
                        params.put("cli_res_type", "link");
                        BEvent.clickEvent(params, true, null);
                    }
                }
            }
        });
    }

    public void setClickListener(OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    private void initView(Context context)
    {
        // The order matters: inflate attaches the layout as children, initViews looks them up, and
        // setListeners needs those references to be set.
        setOrientation(VERTICAL);
        inflate(context, R.layout.bookshelf_digest_layout, this);
        initViews();
        setListeners();
    }

}
