/*
 * Makes sure a set of database tables exists, keeping one boolean flag per table in SPHelperTemp
 * so the database check is skipped once a table is known to be there. Each ensure method reads its
 * flag; when it is false it asks DBAdapter whether the table exists, setting the flag if so and
 * otherwise creating the table through DBAdapter or the table's Dao. resetCreateFlags clears some
 * of the flags so the next ensure calls check the database again.
 */
package app.store;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;

import app.channel.ChannelDao;
import app.editor.EditorEmotDao;
import app.editor.EditorPackDao;
import app.idea2.ParagraphIdeaDao;
import app.idea2.PercentIdeaDao;
import download.BatchDownloadDao;
import voice.relation.RelationDao;

/**
   * @Description: 表初始化管理器
   * 思路：每个Dao对应一个表，判断表是否存在，初始不存在，则创建表，并存储一个标志
   */
public class TableInitializer {
    /**
     * Keys are stored in SPHelperTemp; changing a key's text means an old stored flag is no longer
     * found and a fresh existence check runs.
     */
    public static final String CREATE_IDEA_KEY = "is_create_idea";
    public static final String CREATE_SERVER_IDEA_KEY = "is_create_serverIdea"; 	// 服务器想法
    public static final String CREATE_SERVER_IDEA_NUM_KEY = "is_create_serverIdeaNum"; 	// 书籍服务器想法数量
    public static final String CREATE_PERCENT_IDEA_KEY = "is_create_percentIdea";
    public static final String CREATE_IDEA_SWITCH_KEY = "is_create_IdeaSwitch"; 	// 书籍开关状态
    public static final String CREATE_SIGN_KEY = "is_create_sign";
    public static final String CREATE_RELATION_KEY = "is_create_relation";
    public static final String CREATE_CHANNEL_KEY = "is_create_channel";  //频道
    public static final String CREATE_BATCH_DOWNLOAD_KEY = "is_create_batch_download";
    public static final String CREATE_EDITOR_PACK_KEY = "is_create_editor_pack";
    public static final String CREATE_EDITOR_EMOT_KEY = "is_create_editor_emot";


    /**
     * Traced over three calls with no table: the first call sees the flag false and the table
     * missing, so it creates the table but leaves the flag false; the second finds the table and
     * sets the flag true; the third returns without touching the database. The same holds for
     * every ensure method below.
     */
    public static void ensureSignTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_SIGN_KEY, false)) { //验证存储的标志
            if (DBAdapter.getInstance().isTBExist("sign")) {  //判断数据库表是否存在
                SPHelperTemp.getInstance().setBoolean(CREATE_SIGN_KEY, true); //更新存储的标志
            } else {
                // The sign table is built from DBAdapter's SQL string, not a Dao, and its
                // existence check uses the literal name sign.
                DBAdapter.getInstance().createTB(DBAdapter.getSQLCreateSign()); //创建签到数据表
            }
        }
    }

    public static void ensureIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_IDEA_KEY, false)) {
            // The name checked here is a literal rather than one read from ParagraphIdeaDao, so it
            // must match the table that createTable makes, or the existence check never succeeds
            // and the flag is never set.
            if (DBAdapter.getInstance().isTBExist("paragrahIdea")) {
                SPHelperTemp.getInstance().setBoolean(CREATE_IDEA_KEY, true);
            } else {
                ParagraphIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensurePercentIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_PERCENT_IDEA_KEY, false)) {
            if (DBAdapter.getInstance().isTBExist(PercentIdeaDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CREATE_PERCENT_IDEA_KEY, true);
            } else {
                PercentIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensureRelationTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_RELATION_KEY, false)) {
            if (DBAdapter.getInstance().isTBExist(RelationDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CREATE_RELATION_KEY, true);
            } else {
                RelationDao.getInstance().createTable();
            }
        }
    }

    public static void ensureChannelTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_CHANNEL_KEY, false)) {
            if (DBAdapter.getInstance().isTBExist(ChannelDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CREATE_CHANNEL_KEY, true);
            } else {
                ChannelDao.getInstance().createTable();
            }
        }
    }

    public static void ensureBatchDownloadTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_BATCH_DOWNLOAD_KEY, false)) {
            if (DBAdapter.getInstance().isTBExist(BatchDownloadDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CREATE_BATCH_DOWNLOAD_KEY, true);
            } else {
                BatchDownloadDao.getInstance().createTable();
            }
        }
    }

    public static void ensureEditorPackTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_EDITOR_PACK_KEY, false)) {
            if (DBAdapter.getInstance().isTBExist(EditorPackDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CREATE_EDITOR_PACK_KEY, true);
            } else {
                EditorPackDao.getInstance().createTable();
            }
        }
    }

    public static void ensureEditorEmotTable() {
        if (!SPHelperTemp.getInstance().getBoolean(CREATE_EDITOR_EMOT_KEY, false)) {
            if (DBAdapter.getInstance().isTBExist(EditorEmotDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(CREATE_EDITOR_EMOT_KEY, true);
            } else {
                EditorEmotDao.getInstance().createTable();
            }
        }
    }

    // 将这些表的创建标记重置为false
    public static void resetCreateFlags() {
        // Only five flags are reset here; the relation, channel and batch download flags keep
        // their stored value, so those ensure methods keep skipping the database check.
        SPHelperTemp.getInstance().setBoolean(CREATE_SIGN_KEY, false);
        SPHelperTemp.getInstance().setBoolean(CREATE_PERCENT_IDEA_KEY, false);
        SPHelperTemp.getInstance().setBoolean(CREATE_IDEA_KEY, false);

        SPHelperTemp.getInstance().setBoolean(CREATE_EDITOR_PACK_KEY, false);
        SPHelperTemp.getInstance().setBoolean(CREATE_EDITOR_EMOT_KEY, false);
    }
}
