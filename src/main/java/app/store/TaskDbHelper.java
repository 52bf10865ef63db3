/*
 * Opens the task database file at schema version 4, taking its table definitions from TaskMgr2.
 * getInstance lazily builds one shared helper, using double-checked locking on the volatile field.
 * A new file gets the four tables. An upgrade runs the same create statements and sets upgraded,
 * and a downgrade drops seven named tables before recreating.
 */
package app.store;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtil;

public class TaskDbHelper extends SQLiteOpenHelper {
	public static volatile TaskDbHelper instance;

	/**
	 * Set only by onUpgrade, so it is true only after this instance upgraded an existing file;
	 * every new instance starts with false.
	 */
	public boolean upgraded = false;

	public TaskDbHelper() {
		super(IreaderApplication.getInstance(), "task.db", null, 4);
	}

	public TaskDbHelper(String dsn) {
		// A null or empty dsn gives the same "task.db" name as the no-argument constructor.
		// Otherwise dsn is prepended as is, so "u1_" gives "u1_task.db".
		super(IreaderApplication.getInstance(), !StringUtil.isEmpty(dsn) ? dsn + "task.db" : "task.db", null, 4);
	}

	public static TaskDbHelper getInstance() {
		if (instance == null) {
			synchronized (TaskDbHelper.class) {
				if (instance == null)
					instance = new TaskDbHelper();
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.E("TaskMgr", "onDowngrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
		// Tables are dropped first, so the recreated tables start empty.
		dropOldTables(db);
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOG.E("TaskMgr", "onUpgrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
		// Existing tables and their data are kept on upgrade; only the create statements run
		// again.
		createTables(db);
		upgraded = true;
	}

	private void dropOldTables(SQLiteDatabase db) {
		String sql = "drop table if exists featuretask";
		db.execSQL(sql);
		sql = "drop table if exists todayReadTask";
		db.execSQL(sql);
		sql = "drop table if exists histroyReadTime";
		db.execSQL(sql);
		sql = "drop table if exists todayAccumalateReadTime";
		db.execSQL(sql);
		sql = "drop table if exists todayDuration";
		db.execSQL(sql);
		sql = "drop table if exists histroyDuration";
		db.execSQL(sql);
		sql = "drop table if exists todayAccumalateDuration";
		db.execSQL(sql);
	}

	private void createTables(SQLiteDatabase db) {
		String sql = TaskMgr2.getInstance().createFeatureTableSql();
		db.execSQL(sql);
		sql = TaskMgr2.getInstance().createTodayTableSql();
		db.execSQL(sql);
		sql = TaskMgr2.getInstance().createHistoryTableSql();
		db.execSQL(sql);
		sql = TaskMgr2.getInstance().createTodayAccumulateTableSql();
		db.execSQL(sql);
	}

}
