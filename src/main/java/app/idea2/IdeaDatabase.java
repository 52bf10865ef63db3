/*
 * Lazily created singleton that opens idea.db through IdeaDbHelper, putting the file in the idea
 * directory when storage is available and in the app's internal database path otherwise. Each open
 * deletes any copy at the other location. close clears the singleton, so the next getInstance
 * builds and opens a new one.
 */
package app.idea2;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import app.store.Database;
import app.util2.StorageUtils;

public class IdeaDatabase extends Database {

    public static volatile IdeaDatabase instance;

    public IdeaDbHelper helper;

    public IdeaDatabase() {
        init();
    }

    /**
     * Double-checked locking; the volatile field lets other threads see only a fully built
     * instance.
     */
    public static IdeaDatabase getInstance() {
        if (instance == null) {
            synchronized (IdeaDatabase.class) {
                if (instance == null) {
                    instance = new IdeaDatabase();
                }
            }
        }
        return instance;
    }

    public void openDatabase(boolean recreate) {
        String dir;
        File dbFile;

        File deleteFile;
        if (StorageUtils.checkAvailable(false)) {
            //可用
            dir = PATH.getIdeaDir();
            // The file name is appended directly, so the idea directory path must end with a
            // separator.
            dbFile = new File(dir + IdeaDbHelper.DB_NAME);

            // 用于删除环境变化之前创建的
            try {
                deleteFile = IreaderApplication.getInstance().getDatabasePath(IdeaDbHelper.DB_NAME);
            } catch (Exception e) {
                LOG.e(e);
                deleteFile = null;
            }
        } else {
            dir = "";
            dbFile = IreaderApplication.getInstance().getDatabasePath(IdeaDbHelper.DB_NAME);

            // 用于删除环境变化之前创建的
            deleteFile = new File(PATH.getIdeaDir() + IdeaDbHelper.DB_NAME);
        }
        if (deleteFile != null && deleteFile.exists()) {
            deleteFile.delete();
        }
        synchronized (this) {
            // init passes recreate as true, so the first open always builds the helper; a call
            // with false skips it when the file already exists.
            if (!dbFile.exists() || recreate) {
                try {
                    helper = new IdeaDbHelper(dir);
                    mDB = helper.getDb();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }

        }
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    @Override
    public void init() {
        if (helper == null)
            openDatabase(true);
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
            mDB = helper.getDb();
        }
    }


}
