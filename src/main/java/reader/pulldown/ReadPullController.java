/*
 * Drives the reader's vertical pull gesture on the book view. Pulling down past a threshold adds
 * or removes the current page's bookmark, and the code also handles pulling up to leave the book.
 * onDragMove damps and applies the drag and updates the hint texts, arrow and close animation.
 * onDragRelease either finishes the activity, springs the views back, or hands off to
 * BookMarkAnimListener and the toggle tasks. Those tasks reach this controller's state through the
 * static accessors. The view fields are filled in once by initViews.
 */
package reader.pulldown;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookView;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ReadCloseAnimView;

import java.util.ArrayList;

import app.animation.ViewAnimations;
import app.book.BaseBook;
import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;
import app.util2.StringUtil;

public class ReadPullController {

    /**
     * The thresholds are computed once at class load from the application context, in pixels. The
     * back gesture starts filling the close animation at backDistanceMin and is fully armed at
     * backDistanceMax.
     */
    public static final float backDistanceMin = Util.dipToPixel3(APP.getAppContext(), 36);
    public static final float backDistanceMax = Util.dipToPixel3(APP.getAppContext(), 60);
    /**
     * Downward pull needed both to start reacting in onDragMove and to toggle a bookmark on
     * release.
     */
    public static final int bookMarkDistance = Util.dipToPixel(APP.getAppContext(), 30);
    /**
     * Span over which the close animation's rate goes from 0 to 1.
     */
    public static final float backRange = backDistanceMax - backDistanceMin;
    public Activity_BookBrowser_TXT activity;
    public core engine;
    public BookView bookView;
    public ImageView markImage;
    public ReadCloseAnimView closeAnim;
    public View sloganText;
    public View sloganLayout;
    public View backLayout;
    public View markLayout;
    public View markArrow;
    public View markIcon;
    public TextView markText;
    public TextView backText;
    public HighLighter highLighter;
    public BaseBook readerModel;
    /**
     * Duration passed to ViewAnimations.animateCustom when springing views back.
     */
    public static final int DEFAULT_SHIFT = 150;
    public Animation arrowFlipUp, arrowFlipDown;
    public Drawable markDrawable, markDrawableNight;

    public ReadPullController(Activity_BookBrowser_TXT activity, BookView bookView, HighLighter highLighter, core engine, BaseBook readerModel) {
        this.activity = activity;
        this.bookView = bookView;
        this.highLighter = highLighter;
        this.engine = engine;
        this.readerModel = readerModel;
        initViews();
    }

    /**
     * The static accessors let BookMarkAnimListener and the posted tasks read this controller's
     * private collaborators.
     */
    public static Activity_BookBrowser_TXT getActivity(ReadPullController controller) {
        return controller.activity;
    }

    public static core getEngine(ReadPullController controller) {
        return controller.engine;
    }

    public static ImageView getMarkImage(ReadPullController controller) {
        return controller.markImage;
    }

    public static View getSloganText(ReadPullController controller) {
        return controller.sloganText;
    }

    public static View getSloganLayout(ReadPullController controller) {
        return controller.sloganLayout;
    }

    public static BaseBook getReaderModel(ReadPullController controller) {
        return controller.readerModel;
    }

    public static HighLighter getHighLighter(ReadPullController controller) {
        return controller.highLighter;
    }

    /**
     * Entry point for BookMarkToggleTask to queue deleted marks for sync.
     */
    public static void saveMarksFrom(ReadPullController controller, ArrayList<BookMark> marks) {
        controller.saveBookMarks(marks);
    }

    private void initViews() {
        // With no live activity, every view field stays null, and each public method repeats this
        // check before touching views.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        markArrow = activity.findViewById(R.id.read_mark_arrow);
        markLayout = activity.findViewById(R.id.read_mark_ll);
        markIcon = activity.findViewById(R.id.read_mark1);
        markImage = activity.findViewById(R.id.read_mark2);
        sloganText = activity.findViewById(R.id.book_read_slogan_text);
        sloganLayout = activity.findViewById(R.id.book_read_slogan);
        markText = activity.findViewById(R.id.read_mark_text);
        backLayout = activity.findViewById(R.id.read_back_bookshelf_ll);
        backText = activity.findViewById(R.id.read_back_bookshelf_text);
        closeAnim = activity.findViewById(R.id.read_back_anim_view);
        // The arrow turns about a fixed pixel pivot; fillAfter keeps it at its end angle, so down
        // and up flips alternate between the two states.
        arrowFlipDown = new RotateAnimation(0, 180f, Util.dipToPixel(activity, 3.75F), Util.dipToPixel(activity, 5.25F));
        arrowFlipUp = new RotateAnimation(180f, 0, Util.dipToPixel(activity, 3.75F), Util.dipToPixel(activity, 5.25F));
        arrowFlipDown.setDuration(200);
        arrowFlipDown.setFillAfter(true);
        arrowFlipUp.setDuration(200);
        arrowFlipUp.setFillAfter(true);

        markDrawable = activity.getResources().getDrawable(R.drawable.bookmark2);
        markDrawableNight = activity.getResources().getDrawable(R.drawable.bookmark2_night);
        // On irregular-shaped screens, the bookmark icon gets a 5 dp left margin.
        if (DiffShapeScreenUtil.mIsDiffScreen) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) markIcon.getLayoutParams();
            lp.leftMargin = Util.dipToPixel2(5);
        }
    }

    private void updateMarkImage() {
        markImage.setVisibility(View.VISIBLE);
        // The night mode setting picks the resource each time, so a theme change is reflected on
        // the next call.
        markImage.setImageResource((ConfigMgr.getInstance().getGeneralConfig().mEnableNight) ?
                R.drawable.bookmark2_night : R.drawable.bookmark2);
    }

    public void onDragMove(int moveY, int averageY, float scrollY) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Drags shorter than bookMarkDistance are ignored entirely.
        if (scrollY < bookMarkDistance) {
            return;
        }

        final int offset = (int) bookView.getTranslationY();
        // The drag is damped by half inside the band from -backDistanceMax to bookMarkDistance and
        // by a quarter outside it, and the result is clamped at 0 from below. With integer
        // division, offset 20 plus averageY 10 gives 25, while offset 200 plus averageY 10 gives
        // 202.
        if (offset <= bookMarkDistance && offset >= -backDistanceMax) {
            bookView.setTranslationY(offset + averageY / 2 < 0 ? 0 : offset + averageY / 2);
        } else {
            bookView.setTranslationY(offset + averageY / 4 < 0 ? 0 : offset + averageY / 4);
        }
        int bottomLayoutOffset = (int) bookView.getTranslationY();

        boolean currPageIsHasBookMark = highLighter.currPageIsHasBookMark();

        // The flag makes this run once per drag: on the first positive offset it shows the mark
        // image only if the page already has a bookmark, then redraws.
        if (bottomLayoutOffset > 0 && null != highLighter && !highLighter.getBookMarkAniming()) {
            highLighter.setBookMarkAniming(true);
            if (currPageIsHasBookMark) {
                updateMarkImage();
            } else {
                markImage.setVisibility(View.INVISIBLE);
            }
            engine.onRefreshPage(false);
        }

        // Past the threshold, releasing will toggle. Each text check stops the arrow from
        // restarting its flip on every move event.
        if (bottomLayoutOffset > bookMarkDistance) { // 显示释放提示文字
            //无书签  && 释放提示文字为 放开添加书签
            if (!currPageIsHasBookMark && !APP.getString(R.string.book_release_add_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_release_add_bookmark));
                markArrow.startAnimation(arrowFlipDown);
                // Past the threshold, the mark layout is pinned at the threshold rather than
                // following the finger.
                markLayout.setTranslationY(bookMarkDistance);
                updateMarkImage();
                markIcon.setVisibility(View.INVISIBLE);
            }
            //有书签   && 释放提示文字为 放开移除书签
            if (currPageIsHasBookMark && !APP.getString(R.string.book_release_remove_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_release_remove_bookmark));
                markArrow.startAnimation(arrowFlipDown);
                markLayout.setTranslationY(bookMarkDistance);
                markIcon.setVisibility(View.VISIBLE);
                markImage.setVisibility(View.INVISIBLE);
            }
        } else if (bottomLayoutOffset > 0 && bottomLayoutOffset <= bookMarkDistance) {
            //无书签  && 释放提示文字为 继续下拉添加书签
            if (!currPageIsHasBookMark && !APP.getString(R.string.book_pull_down_add_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_pull_down_add_bookmark));
                markArrow.startAnimation(arrowFlipUp);
                markImage.setVisibility(View.INVISIBLE);
                markIcon.setVisibility(View.VISIBLE);
                sloganText.setVisibility(View.VISIBLE);
                sloganLayout.setVisibility(View.VISIBLE);
            }
            //有书签   && 释放提示文字为 继续下拉移除书签
            if (currPageIsHasBookMark && !APP.getString(R.string.book_pull_down_remove_bookmark).equals(markText.getText().toString())) {
                markText.setText(APP.getString(R.string.book_pull_down_remove_bookmark));
                markArrow.startAnimation(arrowFlipUp);
                markIcon.setVisibility(View.INVISIBLE);
                updateMarkImage();
                sloganText.setVisibility(View.VISIBLE);
                sloganLayout.setVisibility(View.VISIBLE);
            }
            // Below the threshold, the mark layout follows half of each move step.
            markLayout.setTranslationY((int) markLayout.getTranslationY() + averageY / 2);
        }

        //大于阈值 关闭
        if (bottomLayoutOffset < -backDistanceMax) {
            // Past the back limit, the close animation is shown complete and the back layout is
            // pinned at -backDistanceMax.
            if (!APP.getString(R.string.book_release_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_release_back));
                closeAnim.setRate(1);
                backLayout.setTranslationY(-backDistanceMax);
            }
        } else if (bottomLayoutOffset < 0 && bottomLayoutOffset >= -backDistanceMax) {
            if (!APP.getString(R.string.book_pull_up_back).equals(backText.getText().toString())) {
                backText.setText(APP.getString(R.string.book_pull_up_back));
            }
            // The rate is derived from the back layout's offset before this event's move. If min
            // were 36 and max 60, an offset of -48 gives (48 - 36) / 24 = 0.5, and anything within
            // 36 gives 0.
            float offsetReadback = backLayout.getTranslationY();
            if (Math.abs(offsetReadback) > backDistanceMin) {
                closeAnim.setRate((Math.abs(offsetReadback) - backDistanceMin) / backRange);
            } else {
                closeAnim.setRate(0);
            }
            backLayout.setTranslationY(offsetReadback + averageY / 2);
        }
    }

    public void onDragRelease(int moveY) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final float bottomLayoutOffset = bookView.getTranslationY();
        final float backLayoutOffset;

        // Finishing is posted rather than called directly, so it runs after the current touch
        // handling returns.
        if (bottomLayoutOffset < -backDistanceMax) {
            activity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getActivity(ReadPullController.this).finish();
                }
            });
        } else if (bottomLayoutOffset < 0) { // 回到原图
            // Clearing the flag lets the next downward drag run its first-offset setup again.
            if (highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }

            ViewAnimations.animateCustom(bookView, bottomLayoutOffset, 0, DEFAULT_SHIFT, false, null);
            backLayoutOffset = backLayout.getTranslationY();

            ViewAnimations.animateCustom(backLayout, backLayoutOffset, 0, DEFAULT_SHIFT, false, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the spring-back ends, the page is redrawn, and the bookmark overlay is
                    // hidden 100 ms later; the null check covers views that initViews never found.
                    getActivity(ReadPullController.this).mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getEngine(ReadPullController.this).onRefreshPage(false);
                            getActivity(ReadPullController.this).mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getMarkImage(ReadPullController.this) != null) {
                                        getMarkImage(ReadPullController.this).setVisibility(View.INVISIBLE);
                                        getSloganText(ReadPullController.this).setVisibility(View.INVISIBLE);
                                        getSloganLayout(ReadPullController.this).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 100);
                        }
                    });

                }
            });

        } else { // 书签
            // Zero and positive offsets take this path. BookMarkAnimListener receives the release
            // offset, and the toggle acts only if that offset exceeded bookMarkDistance.
            ViewAnimations.animateCustom(bookView, bottomLayoutOffset, 0, DEFAULT_SHIFT, false, null);
            ViewAnimations.animateCustom(markLayout, markLayout.getTranslationY(), 0, DEFAULT_SHIFT, false, new BookMarkAnimListener(this, bottomLayoutOffset));
        }
    }

    /**
     * Springs the views back like the negative branch of onDragRelease, without finishing or
     * toggling. It does nothing for a zero or positive offset, and its delayed step hides only the
     * mark image.
     */
    public void resetDrag() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final float bottomLayoutOffset = bookView.getTranslationY();
        final float backLayoutOffset;

        if (bottomLayoutOffset < 0) { // 回到原图
            if (highLighter.getBookMarkAniming()) {
                highLighter.setBookMarkAniming(false);
            }

            ViewAnimations.animateCustom(bookView, bottomLayoutOffset, 0, DEFAULT_SHIFT, false, null);
            backLayoutOffset = backLayout.getTranslationY();

            ViewAnimations.animateCustom(backLayout, backLayoutOffset, 0, DEFAULT_SHIFT, false, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getActivity(ReadPullController.this).mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getEngine(ReadPullController.this).onRefreshPage(false);
                            getActivity(ReadPullController.this).mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(getMarkImage(ReadPullController.this) != null) {
                                        getMarkImage(ReadPullController.this).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, 100);
                        }
                    });

                }
            });

        }
    }

    /**
     * Queues sync IDs for deleted bookmarks, one mark key per bookmark position under the book's
     * key. An empty book key stops it, and a null list queues an empty ID list.
     */
    private void saveBookMarks(ArrayList<BookMark> marks) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String key = BookKeyHelper.getBookKey(readerModel.getBookItem());
        if (StringUtil.isEmpty(key))
            return;
        ArrayList<String> ids = new ArrayList<String>();
        int size = null == marks ? 0 : marks.size();
        for (int i = 0; i < size; ++i) {
            BookMark bookMark = marks.get(i);
            ids.add(BookKeyHelper.getMarkKey(key, bookMark.mPositon));
        }
        CloudSyncManager.getInstance().queueIdList(1, key, ids);
    }
}
