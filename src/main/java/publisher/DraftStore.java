/*
 * Keeps editor drafts as JSON files in the editor draft directory, one per type and key, named
 * type_context, with a pause-saved variant named type_onPause_context. saveDraft writes only the
 * paused variant. loadDraft promotes a paused file over the normal one by deleting the normal file
 * and renaming the paused file, then parses whatever sits under the normal name. deleteDraft
 * removes both files.
 */
package publisher;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import java.io.File;
import java.io.FilenameFilter;

import app.util2.StringUtil;

/**
 * 所有草稿箱保存，文件名采用 type_context
 * 例如 1_context
 * 暂停保存的文件名 1_onPause_context
 */
public class DraftStore {

    public static final String PAUSE_TAG = "onPause";

    /**
     * 暂停保存草稿
     *
     * @param context 作为key
     */
    public static void saveDraft(int type, String context, ParserResultInfo editInfo) {
        // A blank key or null info writes nothing and leaves any existing paused file in place.
        if (StringUtil.isBlank(context) || editInfo == null) {
            return;
        }
        String target = pausedDraftPath(type, context);
        FILE.deleteFileSafe(target);
        FILE.writeFile(JSON.toJSONString(editInfo).getBytes(), target);
    }

    /**
     * 获取草稿箱内容
     *
     * @param context 作为key
     */
    public static ParserResultInfo loadDraft(int type, String context) {
        // Creating the directory first keeps listFiles from returning null on a first run; null is
        // still checked below.
        FILE.createDir(PATH.getEditorDraftDir());
        final String prefix = type + "_";
        final String draftName = prefix + context;
        final String pausedName = prefix + PAUSE_TAG + "_" + context;
        // Lists only the normal and pause-saved drafts of this type for this context.
        File[] files = new File(PATH.getEditorDraftDir()).listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.equals(draftName) || filename.equals(pausedName);
            }
        });
        ParserResultInfo temp = null;
        if (files != null && files.length > 0) {
            File oldSave = null; //老草稿
            File tempSave = null; //假草稿
            for (File f : files) {
                // Only the two names accepted by the filter can appear here, so any file that is
                // not paused is the normal draft.
                if (f.getName().equals(pausedName)) {
                    tempSave = f; //有假草稿时，读取假草稿，并删除方草稿，重名名假草稿状态
                } else {
                    oldSave = f;
                }
            }
            //如果有假草稿
            if (tempSave != null) {
                //替换草稿
                FILE.deleteFileSafe(oldSave);
                // By this point the normal draft, if there was one, has been deleted; the paused
                // file is renamed to the normal name so that it becomes the draft.
                String absolutePath = tempSave.getAbsolutePath();
                String name = tempSave.getName();
                String prefixNext = prefix + PAUSE_TAG;
                // Example: type 1, key abc, name 1_onPause_abc; prefixNext 1_onPause has 9 chars,
                // substring(10) gives abc, and the target is the draft directory plus 1_abc, the
                // same as draftPath(1, "abc").
                String targetPath = PATH.getEditorDraftDir() + prefix + name.substring(prefixNext.length() + 1);
                FILE.rename(absolutePath, targetPath);

                oldSave = new File(targetPath);
            }

            //找到了普通草稿
            if (oldSave != null && oldSave.getName().equals(prefix + context)) {
                // Reached only for a file under the normal name, including a just-renamed paused
                // one; with no match, temp stays null and null is returned.
                String json = FILE.read(oldSave.getAbsolutePath());
                temp = JSON.parseObject(json, ParserResultInfo.class);
            }
        }

        return temp;
    }

    public static String draftPath(int type, String context) {
        return PATH.getEditorDraftDir() + type + "_" + context;
    }

    /**
     * 暂停保存
     */
    public static String pausedDraftPath(int type, String context) {
        return PATH.getEditorDraftDir() + type + "_" + PAUSE_TAG + "_" + context;
    }

    /**
     * 删除草稿箱
     *
     * @param context 作为key
     */
    public static void deleteDraft(int type, String context) {
        FILE.deleteFileSafe(pausedDraftPath(type, context));
        FILE.deleteFileSafe(draftPath(type, context));
    }
}
