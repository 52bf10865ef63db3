/*
 * Shows one Note as a card in a note list: the author's avatar with frame, nickname, VIP and level
 * badges, date, author mark, note text, quoted chapter and summary, and like and reply counts. The
 * NoteManager constructor supplies the book and the two theme colors, initViews finds the views
 * and registers click handling, and bind fills them from a Note before applyTheme recolors them. A
 * like tap first updates the views and disables the like area, then praiseNote posts the request;
 * its callback, run through the main-thread handler, re-enables the area and either flips the
 * Note's liked state and count or restores the views from the unchanged Note. Card and reply taps
 * open the note detail plugin, and the header opens the author's profile.
 */
package com.torbedor.iReader.read.ui.chap.holder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.FixedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.book.BaseBook;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.notes.NoteManager;
import app.plugin2.PluginLauncher;
import app.util2.BitmapUtil;
import account.login.BaseLoginRequest;

import ideas.IdeaItem;
import reader.idea.NoteIdea;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精彩想法，卡片
 */
public class WonderfulNoteHolder extends BaseHolder<IdeaItem> implements View.OnClickListener {

    public TextView      nameView;
    public AnimateCircleImageView avatarView;
    public ImageView     likeIcon;
    public TextView      likeCountView;
    public TextView      replyCountView;
    public TextView      contentView;
    public FixedImageView authorIcon;
    /**
     * The Note currently bound; it stays null until bind first receives a Note, and the click
     * handlers check it before use.
     */
    public Note          note;
    public View          likeRoot;
    public View          replyRoot;
    public View briefInfoView;
    public View divider,verticalDivider;
    public TextView dateView;
    /**
     * Theme text color from NoteManager; zero means no theme, and applyTheme derives the lighter
     * colors from its alpha.
     */
    public int          styleColor;
    public TextView chapterView,quotationView;
    /**
     * Base for the mask color on the avatar and badges; zero means no mask (see getMaskColor).
     */
    public int maskBaseColor;
    public TextView likePlusView;
    /**
     * Bound to the main looper so the HTTP callback posts its view updates to the UI thread.
     */
    public Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Book from NoteManager; when it is null, card taps are not logged.
     */
    public BaseBook bookPage;
    public ImageView vipIcon;
    public TextView levelView;
    /**
     * Like-count color for the not-liked state, set by applyTheme to either the themed secondary
     * color or the default secondary color.
     */
    public int       likeTextColor;

    public WonderfulNoteHolder(Context context, NoteManager data) {
        this(context, View.inflate(context, R.layout.wonderful_note_item_layout, null));
        // With a null NoteManager the book stays null and both theme colors stay zero, so no theme
        // or mask is applied and clicks are not logged.
        if (data!=null){
            bookPage=data.getBook();
            styleColor=data.getStyleColor();
            maskBaseColor=data.getMaskBaseColor();
        }
    }

    public WonderfulNoteHolder(Context context, View v) {
        super(context, v);
    }

    @Override
    public void initViews(View view) {
        // The whole card, the header, the reply area and the like area share this holder as
        // listener; onClick tells them apart by view identity.
        itemView.setOnClickListener(this);

        briefInfoView=view.findViewById(R.id.brief_info);
        briefInfoView.setOnClickListener(this);
        avatarView = view.findViewById(R.id.avatar);
        avatarView.setMaskColor(getMaskColor());
        avatarView.setDefBitmap(R.drawable.icon_photo_cover);
        nameView = view.findViewById(R.id.name);
        vipIcon=view.findViewById(R.id.vip);
        levelView=view.findViewById(R.id.level);
        dateView = view.findViewById(R.id.date);
        authorIcon = view.findViewById(R.id.is_author);
        contentView = view.findViewById(R.id.content);
        chapterView=view.findViewById(R.id.chapter_name);
        quotationView=view.findViewById(R.id.quotation);

        replyRoot=view.findViewById(R.id.reply_root);
        replyRoot.setOnClickListener(this);
        replyCountView = view.findViewById(R.id.reply_count);

        likeRoot=view.findViewById(R.id.like_root);
        likeRoot.setOnClickListener(this);
        likeIcon = view.findViewById(R.id.like_icon);
        likeCountView = view.findViewById(R.id.like_count);
        likePlusView= view.findViewById(R.id.like_count_plus);
        divider=view.findViewById(R.id.divider);
        verticalDivider=view.findViewById(R.id.vertical_divider);
    }

    @Override
    public void bind(IdeaItem data, int listPos) {
        super.bind(data, listPos);
        // Items that are not Notes are ignored and leave the views as they were.
        if (data != null && data instanceof Note) {
            note = (Note) data;
            // Without a user, the avatar, frame, name and both badges are cleared so a reused card
            // does not show the previous user's details.
            if (note.getUser() != null) {
                User user = note.getUser();
                loadUserAvatar(user, avatarView);
                nameView.setText(user.getNick());
                if(user.isVip()){
                    vipIcon.setVisibility(View.VISIBLE);
                }else {
                    vipIcon.setVisibility(View.GONE);
                }
                if(user.getLevel()>0){
                    levelView.setText("LV"+user.getLevel());
                    levelView.setVisibility(View.VISIBLE);
                }else {
                    levelView.setVisibility(View.GONE);
                }
            } else {
                avatarView.setTag(null);
                avatarView.setTag(R.id.bitmap_str_key, null);
                avatarView.mFrameBitmap = null;
                avatarView.setImageBitmap(null,false);
                nameView.setText(null);
                vipIcon.setVisibility(View.GONE);
                levelView.setVisibility(View.GONE);
            }

            // An empty timestamp hides the date with INVISIBLE rather than GONE, so the header
            // keeps its layout space.
            if (!TextUtils.isEmpty(note.getTs())) {
                dateView.setText(note.getTs());
                dateView.setVisibility(View.VISIBLE);
            }else {
                dateView.setVisibility(View.INVISIBLE);
            }

            if (note.isAuthor()) {
                authorIcon.setVisibility(View.VISIBLE);
            } else {
                authorIcon.setVisibility(View.INVISIBLE);
            }

            // The preformatted remark is preferred; the raw content is shown only when
            // remarkFormat is null.
            contentView.setText(note.remarkFormat==null?note.getContent():note.remarkFormat);

            // The quoted passage comes from the note's ext; without one both quotation lines are
            // cleared so a reused card shows nothing of the previous note's quotation.
            if(note.getExt()!=null&&note.getExt().getNote()!=null){
                Quotation quotation=note.getExt().getNote();
                chapterView.setText(String.format(context.getResources().getString(R.string.book_brackets),quotation.getChapterName()));
                quotationView.setText(quotation.getSummary());
            }else {
                chapterView.setText(null);
                quotationView.setText(null);
            }
            
            // Icon and count color follow the liked state; a zero like count hides the number
            // instead of showing 0, and replies below are handled the same way.
            if (note.isLiked()) {
                likeIcon.setImageResource(R.drawable.up_press);
                likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            } else {
                likeIcon.setImageResource(R.drawable.unlike);
                likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            }

            if (note.getLikeNum() > 0) {
                likeCountView.setText(Util.getFormatNum(note.getLikeNum()));
                likeCountView.setVisibility(View.VISIBLE);
            } else {
                likeCountView.setVisibility(View.GONE);
            }

            if (note.getReplyNum() > 0) {
                replyCountView.setText(Util.getFormatNum(note.getReplyNum()));
                replyCountView.setVisibility(View.VISIBLE);
            } else {
                replyCountView.setVisibility(View.GONE);
            }
            // Runs last, so when styleColor is non-zero its colors replace the text colors chosen
            // above, including the like count color.
            applyTheme();
        }
    }

    /**
     * Shows a cached avatar at once, otherwise starts a download keyed by a hash of the avatar
     * path. The key is stored as the view's tag, and a response is applied only when its cache key
     * still equals the tag, so a card rebound to another user meanwhile ignores the older image.
     * Errors and invalid bitmaps leave the cleared avatar in place.
     */
    private void loadUserAvatar(User user, AnimateCircleImageView avatar) {
        if (!TextUtils.isEmpty(user.getAvatarFrame())) {
            avatar.setFrame(user.getAvatarFrame());
        }
        // Clears the previous user's image before the lookup so nothing from an earlier bind shows
        // while loading.
        avatar.setImageBitmap(null,false);
        String cacheKey=PluginRely.getDownloadFullIconPathHashCode(user.getAvatar());
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            avatar.setTag(cacheKey);
            VolleyLoader.getInstance().get(user.getAvatar(), cacheKey, new ImageListener() {
                @Override
                public void onErrorResponse( ErrorVolley volleyError) {}

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    Object tag=avatar.getTag();
                    if (tag!=null&&tag instanceof String){
                        String key=(String) tag;
                        if (response.mCacheKey.equals(key)){
                            if (BitmapUtil.isBitmapInvalid(response.mBitmap)){
                            	return;
                            }
                            avatar.setImageBitmap(response.mBitmap,true);
                        }
                    }
                }
            });
        } else {
            // The tag is set on the cached path too, so a pending download started for an earlier
            // user of this view no longer matches and is dropped.
            avatar.setTag(cacheKey);
            avatar.setImageBitmap(bitmap,false);
        }
    }

    @Override
    public void applyTheme() {
        // Builds lighter variants by keeping the RGB of styleColor and scaling only its alpha: 10%
        // for dividers, 70% for secondary text and 50% for tertiary text.
        if (styleColor != 0) {
            int color = styleColor >>> 24;
            int colorRGB=styleColor&0xFFFFFF;
            // The cast applies before the shift, so the scaled alpha is truncated and then moved
            // into the top byte; the low 24 bits are zero, so adding RGB works like OR. Example:
            // 0xFF333333 has alpha 255, giving dividers 0x19333333 (25), secondary 0xB2333333
            // (178) and tertiary 0x7F333333 (127).
            int dividerColor=(int) (0.1f*color)<<24;
            dividerColor+=colorRGB;
            int secondaryTextColor=(int) (0.7f*color)<<24;
            secondaryTextColor+=colorRGB;
            int tertiaryTextColor=(int) (0.5f*color)<<24;
            tertiaryTextColor+=colorRGB;

            nameView.setTextColor(secondaryTextColor);
            dateView.setTextColor(tertiaryTextColor);
            contentView.setTextColor(styleColor);
            chapterView.setTextColor(secondaryTextColor);
            quotationView.setTextColor(tertiaryTextColor);
            replyCountView.setTextColor(secondaryTextColor);
            likeCountView.setTextColor(secondaryTextColor);
            divider.setBackgroundColor(dividerColor);
            verticalDivider.setBackgroundColor(dividerColor);
            likeTextColor=secondaryTextColor;
        }else {
            // Without a theme, likeTextColor takes the default secondary color. This is the color
            // restored when a like is undone or fails.
            likeTextColor=APP.getResources().getColor(R.color.color_common_text_secondary);
        }
        // The mask tints the VIP and author icons and both the background and the text paint of
        // the level badge; SRC_ATOP keeps each shape's alpha and lays the mask color over it.
        int maskColor=getMaskColor();
        if (maskColor!=0){

            vipIcon.setColorFilter(maskColor);
            authorIcon.setColorFilter(maskColor);
            Drawable levelDrawable=levelView.getBackground();
            if(levelDrawable!=null) {
                levelDrawable.setColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP);
                levelView.setBackgroundDrawable(levelDrawable);
            }
            levelView.getPaint().setColorFilter(new PorterDuffColorFilter(maskColor,PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Keeps the RGB of maskBaseColor and cuts its alpha to 30%; a zero base returns zero, meaning
     * no mask. Example: 0xFF000000 gives alpha (int) 76.5 = 76, so 0x4C000000.
     */
    private int getMaskColor(){
        if (maskBaseColor!=0) {
            int color = maskBaseColor >>> 24;
            int alpha = (int) (0.3f * color);
            int colorRGB = maskBaseColor & 0xFFFFFF;
            int maskColor = colorRGB + (alpha << 24);
            return maskColor;
        }
        return maskBaseColor;
    }

    @Override
    public void onClick(View v) {
        // A card tap opens the detail and logs a click; a reply-area tap opens the same detail
        // without logging.
        if (v==itemView){
            openNoteDetail();
            trackNoteClick();
        }else if (v==briefInfoView){
            openUserProfile();
        }else if (v==likeRoot){
            // Offline check (network type -1) before any view changes: a toast matching the
            // current liked state is shown and nothing else happens.
            if(note!=null&&DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1 ){
                if (note.isLiked()) {
                    PluginRely.showToast(R.string.detail_vote_cancel_fail);
                } else {
                    PluginRely.showToast(R.string.detail_vote_fail);
                }
                return;
            }
            // A circle is required because the request needs its code. The views change before the
            // request is sent, while the Note changes only after a successful response;
            // updateLikeUi also disables likeRoot until the callback re-enables it, which blocks
            // repeated taps.
            if (note!=null&&note.getCircle()!=null) {
                updateLikeUi();
                praiseNote();
            }
        }else if (v==replyRoot){
            openNoteDetail();
        }
    }

    /**
     * Opens the plugin at the note's rel address; nothing happens unless the context is an
     * Activity.
     */
    private void openNoteDetail(){
        if (note!=null){
            if (context!=null&&context instanceof Activity){
                PluginLauncher.openPlugin((Activity) context,note.getRel(),null,-1,true);
            }
        }
    }

    /**
     * Opens the personal page fragment of the book-detail web plugin, passing the author's name,
     * avatar and frame; skipped when the note has no user or the context is not an Activity.
     */
    private void openUserProfile(){
        if (note!=null){
            if (context!=null&&context instanceof Activity){
                if (note.getUser()!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userName", note.getUser().getName());
                    bundle.putString("userIcon", note.getUser().getAvatar());
                    bundle.putString("avatarFrame", note.getUser().getAvatarFrame());
                    String pluginUrl=PluginLauncher.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment";
                    PluginLauncher.openPlugin((Activity) context, pluginUrl, bundle, -1, true);
                }
            }
        }
    }

    /**
     * Builds signed form params from the circle code and note id and posts them to the praise URL;
     * the same request is sent for both liking and unliking.
     */
    private void praiseNote(){
        if (note.getCircle() != null) {
            Map<String, String> params = new HashMap<>();
            params.put("circleId", note.getCircle().getCircleCode());
            params.put("topicId", note.getId() + "");
            BaseLoginRequest.signParams(params);
            HttpRequest request = new HttpRequest();
            request.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int type, Object objParam) {
                    // Every event re-enables the like area first, whatever its type.
                    getHandler(WonderfulNoteHolder.this).post(() -> getLikeRoot(WonderfulNoteHolder.this).setClickable(true));
                    switch (type) {
                        // Type 0 is treated as a failed request.
                        case 0:
                            getHandler(WonderfulNoteHolder.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    onLikeFailed(WonderfulNoteHolder.this);
                                }
                            });

                            break;
                        // Type 5 carries the response body as a String; a "code" of 0 counts as
                        // success, any other code or unparsable JSON as failure. optInt also
                        // yields 0 when the key is absent.
                        case 5:
                            if (objParam != null) {
                                getHandler(WonderfulNoteHolder.this).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject json = new JSONObject((String) objParam);
                                            int resultCode = json.optInt("code");
                                            if (resultCode == 0) {
                                                onLikeSuccess(WonderfulNoteHolder.this);
                                            }else {
                                                onLikeFailed(WonderfulNoteHolder.this);
                                            }

                                        } catch (JSONException e) {
                                            LOG.e(e);
                                            onLikeFailed(WonderfulNoteHolder.this);
                                        }
                                    }
                                });
                            }
                            break;
                        // Other event types only re-enable the like area.
                        default:
                            break;
                    }
                }
            });
            String url=URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA);
            request.postForm(url, params);//请求
        }
    }

    /**
     * Static accessors used by the callbacks; onLikeSuccess changes only the Note, because the
     * views already show the new state from updateLikeUi.
     */
    public static View getLikeRoot(WonderfulNoteHolder holder){
        return holder.likeRoot;
    }
    public static void onLikeFailed(WonderfulNoteHolder holder){
        holder.showLikeFailure();
    }
    public static Handler getHandler(WonderfulNoteHolder holder){
        return holder.handler;
    }
    public static void onLikeSuccess(WonderfulNoteHolder holder){
        holder.toggleLikeState();
    }
    public static TextView getLikePlusView(WonderfulNoteHolder holder){
        return holder.likePlusView;
    }

    /**
     * 点赞or取消点赞失败
     */
    private void showLikeFailure() {
        // Restores the views from the Note, which still holds its state from before the tap: the
        // count (hidden when zero), the icon, the color and a toast naming the failed like or
        // unlike. The liked color is the fixed accent color, the unliked one likeTextColor.
        likeCountView.setText(Util.getFormatNum(note.getLikeNum()));
        likeCountView.setVisibility(note.getLikeNum() > 0 ? View.VISIBLE : View.GONE);
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            // 取消失败
            likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            APP.showToast(R.string.detail_vote_cancel_fail);
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
            // 点赞失败
            likeCountView.setTextColor(likeTextColor);
            APP.showToast(R.string.detail_vote_fail);
        }
    }

    /**
     * 反转点赞状态
     */
    private void toggleLikeState(){
        // Flips liked and moves the count by one in the same direction, e.g. 4 not liked becomes 5
        // liked; the toast names which action succeeded.
        if (note.isLiked()) {
            note.setLiked(false);
            APP.showToast(R.string.detail_vote_cancel_success);
            note.setLikeNum(note.getLikeNum() - 1);
        } else {
            note.setLiked(true);
            APP.showToast(R.string.detail_vote_success);
            note.setLikeNum(note.getLikeNum() + 1);
        }
    }

    /**
     * Shows the expected result before the server answers: an unlike shows the count minus one in
     * likeTextColor, a like shows the count plus one in the accent color and plays the +1
     * animation. The Note itself is not changed here.
     */
    private void updateLikeUi(){
        // Stays unclickable until the HTTP callback posts setClickable(true).
        likeRoot.setClickable(false);

        if (note.isLiked()) {
            //当前已点赞，取消点赞不显示动画
            likeIcon.setImageResource(R.drawable.unlike);
            likeCountView.setTextColor(likeTextColor);
            likeCountView.setText(Util.getFormatNum(note.getLikeNum() - 1));

        } else {
            likePlusView.setVisibility(View.VISIBLE);
            // The count is made visible because bind hides it when the like count is zero.
            likeCountView.setVisibility(View.VISIBLE);
            likeCountView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            likeCountView.setText(Util.getFormatNum(note.getLikeNum() + 1));
            //当前是取消点赞，增加点赞需要显示+1动画
            likeIcon.setImageResource(R.drawable.up_press);
            // The +1 label rises 20dp and fades out over 300 ms as the animated value goes from 0
            // to 1, e.g. halfway it is 10dp up at alpha 0.5; at the end it is made INVISIBLE.
            final int offset=Util.dipToPixel2(APP.getAppContext(),20);
            ValueAnimator animator=ValueAnimator.ofFloat(0,1f);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    getLikePlusView(WonderfulNoteHolder.this).setTranslationY(-offset*(float) animation.getAnimatedValue());
                    getLikePlusView(WonderfulNoteHolder.this).setAlpha(1f-(float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd( Animator animation) {
                    getLikePlusView(WonderfulNoteHolder.this).setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }
    }

    private void trackNoteClick() {
        if (bookPage==null){
            return;
        }
        // The reported position skips the page-note rows and one more row: with 3 page notes and
        // position 5, resPos = 5 - 3 - 1 = 1 and blockPos = 3 + 1 = 4; with no page notes, resPos
        // = position - 1 and blockPos = 0.
        ArrayList<NoteIdea> pageNotes=bookPage.getPages();
        int resPos=position;
        if (pageNotes!=null&&pageNotes.size()!=0){
            resPos=position-pageNotes.size();
        }
        resPos--;
        int blockPos=0;
        if (pageNotes!=null&&pageNotes.size()!=0){
            blockPos=pageNotes.size()+1;
        }
        ArrayMap<String, String> params = new ArrayMap();
        params.put("page_type","read_note");
        params.put("page_name","阅读页目录想法");
        params.put("page_key",String.valueOf(bookPage.getBookItem().mBookID));
        params.put("cli_res_type","note");
        params.put("cli_res_name","");
        params.put("cli_res_id",String.valueOf(note.getId()));
        params.put("cli_res_pos",String.valueOf(resPos));
        params.put("block_type","note");
        params.put("block_name","精彩想法");
        // block_id is the note's circle code, or empty when the note has no circle.
        params.put("block_id",note.getCircle()!=null?note.getCircle().getCircleCode():"");
        params.put("block_pos",String.valueOf(blockPos));
        BEvent.clickEvent(params, true, null);
    }
}
