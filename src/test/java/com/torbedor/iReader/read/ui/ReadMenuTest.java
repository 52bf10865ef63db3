/*
 * Exercises the reading page's menu and selection windows on a one-line text file opened afresh
 * before each test. Each test taps the page middle to raise the menu, finds a menu button by the
 * MenuItem id held in its view tag, clicks it, then works inside the sub window that WindowControl
 * keeps under ID_SUB_WINDOW. Results are checked where they are stored: the ConfigMgr configs for
 * settings, the book's chapter index for navigation, and DBAdapter for bookmarks and highlights.
 * The helpers wait on window state, so each step runs only after the previous window has shown or
 * closed.
 */
package com.torbedor.iReader.read.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.read.ui.Activity_BookBrowser_TXTTest.open;
import static com.torbedor.iReader.read.ui.Activity_BookBrowser_TXTTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowListSite;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFont;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.idea.IdeaDialog;

/**
 * 点书页中间呼出阅读菜单: 夜间、字号、亮度、自动翻页速度都经 ConfigChanger 写进阅读配置, "字体"进字体页; 上/下一章移动阅读位置;
 * 顶栏"更多"里加书签; 长按选字后划线或写想法, 划线存进书的划线表
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMenuTest {

    /**
     * Both are set in openBook before every test, so no test sees windows left open by another.
     */
    private BookBrowserFragment page;
    private WindowControl control;

    @Before
    public void openBook() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "呐喊.txt");
        // A single short line of text, written as UTF-8.
        Files.write(txt.toPath(), "我在年青时候也曾经做过许多梦".getBytes(StandardCharsets.UTF_8));
        page = open(txt.getPath(), -1).get().mBrowserFragment;
        control = page.getReadWindowControl();
    }

    @Test
    public void menuWindowsChangeTheReadingSettings() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        tapMiddle();
        // Night mode flips the general config flag and leaves the menu open, so the next-chapter
        // button can be clicked without another tap.
        item(BookBrowserFragment.MENU_NIGHT).performClick(); // 夜间: 菜单不关
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        page.mMenuBar.nextChapView.performClick();
        // The book opens at chapter index 0, so one next-chapter click gives 1.
        assertEquals(1, page.curBook.getCurChapIndex());

        int size = config.mFontSize;
        // The setting button opens the font window as the sub window; font_size_add raises
        // mFontSize by one, applied asynchronously, hence the wait.
        item(BookBrowserFragment.MENU_SETTING).performClick();
        sub().findViewById(R.id.font_size_add).performClick();
        waitUntil(() -> config.mFontSize == size + 1);
        // The font link starts ActivityAllFont; nextStarted returns the intent for it.
        sub().findViewById(R.id.goto_font_textview).performClick();
        assertEquals(ActivityAllFont.class.getName(), HostTestSupport.nextStarted().getComponent().getClassName());

        // The sub window is closed first because tapMiddle waits until no window is showing.
        closeSub();
        tapMiddle();
        item(BookBrowserFragment.MENU_BRIGHT).performClick();
        // Brightness is compared in hundredths: a value of 0.50 reads 50, and one right-button
        // click must make it 51.
        int bright = Math.round(config.mBrightness * 100);
        ((WindowReadBright) sub()).seekBar.getRightButton().performClick();
        assertEquals(bright + 1, Math.round(config.mBrightness * 100));

        closeSub();
        tapMiddle();
        item(BookBrowserFragment.MENU_AUTO_SCROLL).performClick();
        int speed = config.mAutoScrollSpeed;
        ((WindowAutoScroll) sub()).accelerateView.performClick();
        waitUntil(() -> config.mAutoScrollSpeed == speed + 1);
    }

    @Test
    public void themeMoreOpensCustomThemeAndSetsItsBackground() {
        tapMiddle();
        item(BookBrowserFragment.MENU_SETTING).performClick();
        ((WindowReadFont) sub()).themeMoreView.performClick();
        assertEquals(Config_Read.THEME_USER, ConfigMgr.getInstance().getReadConfig().mUseTheme);
        // Takes the last swatch of the first row; its tag holds a color that must reach both the
        // live render config and the stored theme.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((WindowCustomBackgroundTheme) sub()).findViewById(R.id.window_theme_back_color_layout)).getChildAt(0);
        View swatch = row.getChildAt(row.getChildCount() - 1);
        swatch.performClick();
        assertEquals(swatch.getTag(), page.configChanger.getRenderConfig().getBgColor());
        assertEquals(swatch.getTag(), ConfigMgr.getInstance().getReadConfig().mRead_Theme.bgColor);
    }

    @Test
    public void moreMenuAddsABookmarkHere() {
        tapMiddle();
        page.mMenuBar.moreButton.performClick();
        ViewGroup list = ((WindowListSite) sub()).mListView;
        String add = page.getString(R.string.read_more_add_mark);
        // Scans the more-menu list for each row whose text equals the add-bookmark string and
        // clicks it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (add.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // The bookmark lands at the current reading position and is also loaded into the
        // highlighter's bookmark list.
        assertEquals(page.curBook.getPosition(), DBAdapter.getInstance().queryBookMarksA(page.curBook.getBookItem().mID).get(0).mPositon);
        assertEquals(1, page.mHighLighter.getBookMarks().size());
    }

    @Test
    public void longPressHighlightsOrNotesTheSelection() {
        long id = page.curBook.getBookItem().mID;
        // The orange button stores one highlight starting at the current position.
        longPress(page).findViewById(R.id.tex_read_highlight_orange).performClick();
        assertEquals(1, DBAdapter.getInstance().queryHighLightsList(id).size());
        BookHighLight h = DBAdapter.getInstance().queryHighLightsList(id).get(0);
        assertEquals(page.curBook.getPosition(), h.positionS);
        assertEquals(0xFFFF7200, h.color);

        // Moving on a chapter first, and waiting for the highlight window to close, lets the
        // second long press open a new selection.
        page.curBook.gotoNextChap();
        waitUntil(() -> !control.hasShowWindow());
        longPress(page).findViewById(R.id.tex_read_highlight_note).performClick();
        // The note button opens an IdeaDialog; submitting its text stores a second highlight,
        // index 1 after the orange one, whose remark is that text.
        IdeaDialog dialog = (IdeaDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText("梦");
        dialog.submitIdea();
        assertEquals("梦", DBAdapter.getInstance().queryHighLightsList(id).get(1).remark);
    }

    /** 长按书页, 返回弹出的划线菜单 */
    public static View longPress(BookBrowserFragment page) {
        WindowControl control = page.getReadWindowControl();
        // The looper is idled past the system long-press timeout plus 100 ms while the finger is
        // down, so the view reads a long press rather than a tap; the selection window is then
        // taken from WindowControl's map.
        touch(page.mBookView, MotionEvent.ACTION_DOWN, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(page.mBookView, MotionEvent.ACTION_UP, 200);
        waitUntil(() -> control.isShowing(BookBrowserFragment.ID_HIGHLIGHT_WINDOW));
        return control.mWindows.get(BookBrowserFragment.ID_HIGHLIGHT_WINDOW);
    }

    private void tapMiddle() {
        waitUntil(() -> !control.hasShowWindow());
        // Half the book view's height, e.g. 400 for an 800-pixel view, is the middle of the page,
        // where a tap raises the menu.
        touch(page.mBookView, MotionEvent.ACTION_DOWN, page.mBookView.getHeight() / 2f);
        touch(page.mBookView, MotionEvent.ACTION_UP, page.mBookView.getHeight() / 2f);
        waitUntil(() -> control.hasShowMenu());
    }

    private View item(int id) {
        return find(page.mMenuBar.mButtomLayout, id);
    }

    /**
     * Depth-first search from the root itself: returns the first view whose tag is a MenuItem with
     * the given id, or null when none in the tree matches.
     */
    public static View find(View v, int id) {
        if (v.getTag() instanceof MenuItem && ((MenuItem) v.getTag()).mId == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for a sub window to show, then returns the view WindowControl keeps for it.
     */
    private View sub() {
        waitUntil(() -> control.isShowing(BookBrowserFragment.ID_SUB_WINDOW));
        return control.mWindows.get(BookBrowserFragment.ID_SUB_WINDOW);
    }

    private void closeSub() {
        control.dissmiss(BookBrowserFragment.ID_SUB_WINDOW);
    }
}
