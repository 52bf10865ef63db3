/*
 * Keeps a recovery state code in memory, mirrors it to SPHelperTemp preferences, and decides
 * whether a saved book can be reopened. setState and getState keep the in-memory value and the
 * stored int in step, with STATE_1 treated as not yet known in memory, so getState falls back to
 * the stored value. getRecoveredBook combines a stored book id, a database lookup and a check that
 * the current page is neither the PDF screen nor a reading page.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;

import book.BookInfo;

public class StateRecover {

    public static final String PREF_STATE_RECOVER = "state_recover";
    public static final String KEY_RECOVER_ID = PREF_STATE_RECOVER + "_key_id";
    public static final String KEY_RECOVER_TIME = PREF_STATE_RECOVER + "_time";
    public static final String KEY_DAY_OF_MONTH = "key_to_store_day_of_month";
    public static final int STATE_1 = 0;
    public static final int STATE_2 = 1;// 通过外部协议启动
    public static final int STATE_3 = 2;
    public static final int STATE_4 = 3;
    public static final int STATE_5 = 4;
    public static final int STATE_6 = 5;
    public static final int STATE_7 = 6;
    public static final int STATE_8 = 7;

    public static final long RECOVER_TIMEOUT_MS = 60 * 1000L;

    /**
     * STATE_1 doubles as unset: while it holds, getState reads the preference on every call,
     * because the value it reads is not stored back here.
     */
    public static int currentState = STATE_1;

    /**
     * 设置恢复状态
     */
    public static void setState(int state) {
        // Compares against getState, so a state already saved earlier is not written again; e.g.
        // with 2 stored and currentState 0, setState(2) returns early and currentState stays 0.
        if (getState() == state) {
            return;
        }
        currentState = state;
        SPHelperTemp.getInstance().setInt(PREF_STATE_RECOVER, currentState);
    }

    /**
     * 打开书时记下的恢复类型, 即恢复状态(如 STATE_3 打开书籍)
     */
    public static void setRecoverType(int type) {
        setState(type);
    }

    /**
     * 当前页面既不是 PDF 页面也不是阅读页时可恢复
     */
    public static boolean isRecoverablePage(ActivityBase act) {
        if (act == null) return false;
        // Compared by fully qualified class name, so a subclass of that activity is not excluded.
        String className = "com.torbedor.iReader.PDF2.ui.ActivityPDF2";
        return !(act.getClass().getName().equals(className)) && !act.isReadingPage();
    }

    public static int getState() {
        if (currentState == STATE_1) {
            return SPHelperTemp.getInstance().getInt(PREF_STATE_RECOVER, STATE_1);
        }
        return currentState;
    }

    /**
     * 启动 Activity，intent 带 data 时将恢复状态置为 STATE_2
     */
    public static void startActivityWithRecover(Activity context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        if (intent.getData() != null) {
            StateRecover.setState(StateRecover.STATE_2);
        }

        context.startActivity(intent);
    }

    /**
     * 返回可恢复的书籍信息，不可恢复时返回 null
     */
    public static BookInfo getRecoveredBook(ActivityBase act) {
        // -1 marks that no book was saved; the database is queried before the page check, so the
        // lookup runs even when the page is not recoverable.
        long recoverBookId = SPHelperTemp.getInstance().getLong(KEY_RECOVER_ID, -1L);

        if (recoverBookId == -1L) {
            return null;
        }

        BookInfo bookInfo = DBAdapter.getInstance().queryBookWithHolder(recoverBookId);
        if (StateRecover.isRecoverablePage(act) && bookInfo != null) {
            return bookInfo;
        } else {
            return null;
        }
    }

}
