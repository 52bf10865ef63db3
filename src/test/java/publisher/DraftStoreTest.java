/*
 * Tests DraftStore's static draft files, each keyed by a number and a context string. Saving
 * writes a paused file, and loading moves it into the regular draft file and returns its content.
 * Contexts are kept apart, and a blank context saves nothing.
 */
package publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 编辑器草稿: 暂停时存下, 再打开时读回并转成正式草稿 */
@RunWith(RobolectricTestRunner.class)
public class DraftStoreTest {

    @Test
    public void pausedDraftComesBackAsTheDraftOfItsContext() {
        ParserResultInfo info = new ParserResultInfo();
        info.content = "第一章读后感";
        DraftStore.saveDraft(3, "book_77", info);

        ParserResultInfo back = DraftStore.loadDraft(3, "book_77");

        assertEquals("第一章读后感", back.content);
        // After the load the draft sits at draftPath and the paused file is gone, which is the
        // conversion the load performs.
        assertTrue(new File(DraftStore.draftPath(3, "book_77")).exists());
        assertFalse(new File(DraftStore.pausedDraftPath(3, "book_77")).exists());
        DraftStore.deleteDraft(3, "book_77");
        // Once deleteDraft removes the file, a later load returns null.
        assertNull(DraftStore.loadDraft(3, "book_77"));
    }

    @Test
    public void pausedDraftOfAnotherContextLeavesThisContextsDraft() {
        ParserResultInfo mine = new ParserResultInfo();
        mine.content = "第二章读后感";
        DraftStore.saveDraft(5, "book_80", mine);
        // This load converts book_80's paused draft, so the later save for book_81 must neither
        // overwrite nor drop it.
        DraftStore.loadDraft(5, "book_80");
        ParserResultInfo other = new ParserResultInfo();
        other.content = "另一本书的草稿";
        DraftStore.saveDraft(5, "book_81", other);

        // Each context loads back its own content, including book_80's draft, which had already
        // been converted.
        assertEquals("第二章读后感", DraftStore.loadDraft(5, "book_80").content);
        assertEquals("另一本书的草稿", DraftStore.loadDraft(5, "book_81").content);
    }

    @Test
    public void blankContextSavesNothing() {
        ParserResultInfo info = new ParserResultInfo();
        info.content = "x";
        DraftStore.saveDraft(4, " ", info);

        // A context made only of whitespace writes no paused file.
        assertFalse(new File(DraftStore.pausedDraftPath(4, " ")).exists());
    }
}
