package sync.model;

import reader.idea.NoteIdea;

public interface SyncCallback
{
    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;    
    
    /**
     * state is expected to be STATE_FIRST or STATE_SECOND.
     */
    void onItemProcessed(NoteIdea idea, int state);

    /**
     * Whole-task result of a cloud task (1 done, 0 failed or nothing to send). Item listeners
     * that only follow single notes leave it as is.
     */
    default void onResult(int result)
    {
    }
}
