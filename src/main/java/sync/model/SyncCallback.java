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
}
