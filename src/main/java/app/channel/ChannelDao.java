package app.channel;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.channel2.ChannelBean;
import app.idea2.BaseDao;
import app.store.Database;

/**
 * Rows are keyed by the current account's user name. update, delete and queryCurrent all select
 * USER_ID equal to that name, so the bean passed in never chooses the row.
 */
public class ChannelDao extends BaseDao<ChannelBean> {

    public static ChannelDao instance = new ChannelDao();

    public static ChannelDao getInstance() {
        return instance;
    }

    public static final String userIdColumn = "USER_ID";
    public static final String myChannelColumn = "myChannel";
    public static final String moreChannelColumn = "moreChannel";
    public static final String activityColumn = "activity";
    public static final String preferenceKeyColumn = "preferenceKey";
    public static final String timestampColumn = "timestamp";
    public static final String ext1Column = "ext1";
    public static final String ext2Column = "ext2";
    public static final String ext3Column = "ext3";
    public static final String ext4Column = "ext4";

    @Override
    public Database getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "channel";
    }

    @Override
    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<>();
        columns.add(new DBAdapter.Column("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.Column(userIdColumn, "text"));
        columns.add(new DBAdapter.Column(myChannelColumn, "text"));
        columns.add(new DBAdapter.Column(moreChannelColumn, "text"));
        columns.add(new DBAdapter.Column(activityColumn, "text"));
        columns.add(new DBAdapter.Column(preferenceKeyColumn, "text"));
        columns.add(new DBAdapter.Column(timestampColumn, "text"));
        columns.add(new DBAdapter.Column(ext1Column, "text"));
        columns.add(new DBAdapter.Column(ext2Column, "text"));
        columns.add(new DBAdapter.Column(ext3Column, "text"));
        columns.add(new DBAdapter.Column(ext4Column, "text"));
        return columns;
    }

    @Override
    public ChannelBean readFromCursor(Cursor cursor) {
        // If any column read throws, the error is logged and the partly filled bean is still
        // returned. _id and USER_ID are not read back.
        ChannelBean channelBean = null;
        try {
            channelBean = new ChannelBean();
            channelBean.myChannels = cursor.getString(cursor.getColumnIndex(myChannelColumn));
            channelBean.moreChannels = cursor.getString(cursor.getColumnIndex(moreChannelColumn));
            channelBean.activityChannels = cursor.getString(cursor.getColumnIndex(activityColumn));
            channelBean.sharedChannels = cursor.getString(cursor.getColumnIndex(ext1Column));
            channelBean.selectedChannelId = cursor.getString(cursor.getColumnIndex(preferenceKeyColumn));
            channelBean.saveTime = cursor.getLong(cursor.getColumnIndex(timestampColumn));
            channelBean.channelIds = cursor.getString(cursor.getColumnIndex(ext2Column));
        } catch (Exception e) {
            LOG.e(e);
        }
        return channelBean;
    }

    @Override
    public ContentValues toContentValues(ChannelBean object) {
        ContentValues values = new ContentValues();
        // USER_ID is taken from the current account, not from the bean.
        values.put(userIdColumn, Account.getInstance().getUserName());
        values.put(myChannelColumn, object.myChannels);
        values.put(moreChannelColumn, object.moreChannels);
        values.put(activityColumn, object.activityChannels);
        values.put(ext1Column, object.sharedChannels);
        values.put(preferenceKeyColumn, object.selectedChannelId);
        values.put(timestampColumn, object.saveTime);
        values.put(ext2Column, object.channelIds);
        return values;
    }

    @Override
    public long update(ChannelBean value) {
        if (value == null) {
            return 0;
        }
        long result = 0;
        try {
            result = getDatabase().update(
                    getTableName(),
                    toContentValues(value),
                    userIdColumn + "=?",
                    new String[] {Account.getInstance().getUserName()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    @Override
    public long deleteItem(ChannelBean bean) {
        long result = 0;
        try {
            result = getDatabase().delete(getTableName(), userIdColumn + "=?", new String[] {Account.getInstance().getUserName()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }


    /**
     * Returns the first row for the current user, or null when there is none or the query throws.
     * The cursor is closed in every case.
     */
    public ChannelBean queryCurrent() {
        Cursor cursor = null;
        ChannelBean channelBean = null;
        try {
            cursor = getDatabase().query(getTableName(), null,
                    userIdColumn + "=?", new String[] {Account.getInstance().getUserName()},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                channelBean = readFromCursor(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return channelBean;
    }



}
