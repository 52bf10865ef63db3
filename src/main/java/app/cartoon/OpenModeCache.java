/*
 * Gives lazy single-instance access to the open-mode database table, delegating every read and
 * write to DBAdapter.
 */
package app.cartoon;

import com.torbedor.iReader.DB.DBAdapter;

import cartoondata.PagePosition;

public class OpenModeCache {

    public static volatile OpenModeCache instance = null;

    public OpenModeCache() {
    }

    /**
     * Uses double-checked locking on the volatile field. The instance is stored only after
     * ensureTable returns, so a caller cannot obtain one before the table check has run.
     */
    public static OpenModeCache getInstance() {
        if (instance == null) {
            synchronized (OpenModeCache.class) {
                if (instance == null) {
                    OpenModeCache cache = new OpenModeCache();
                    cache.ensureTable();
                    instance = cache;
                }
            }
        }
        return instance;
    }


    public void insert(PagePosition autoController) {
        DBAdapter.getInstance().insertOpenModeAC(autoController);
    }

    /**
     * Creates the openmode table only when isTBExist reports it missing.
     */
    public void ensureTable() {
        if (!DBAdapter.getInstance().isTBExist("openmode")) {
            DBAdapter.getInstance().createOpenModeTB();
        }
    }

    public void remove(String bookId) {
        DBAdapter.getInstance().deleteOpenType(bookId);
    }

    public void clear() {
        DBAdapter.getInstance().clearOpenModeAC();
    }

    public PagePosition query(String bookId, boolean isDownload) {
        PagePosition cAutoController = null;
        cAutoController = DBAdapter.getInstance().queryCartoonOpenType(bookId, isDownload);
        return cAutoController;
    }
}
