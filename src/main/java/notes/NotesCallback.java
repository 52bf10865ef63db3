package notes;

import java.util.ArrayList;

import reader.idea.NoteIdea;
import sync.model.SyncCallback;

/**
 * A cloud restore listener that wants the restored notes as a whole (a list of BookNotes) or the
 * failure code; single-item progress is of no interest to it.
 */
public interface NotesCallback extends SyncCallback {
    void onSuccess(ArrayList list);

    void onFail(int errorCode);

    @Override
    default void onItemProcessed(NoteIdea idea, int state) {
    }

    @Override
    default void onResult(int result) {
        if (result == 0) {
            onFail(result);
        }
    }
}
