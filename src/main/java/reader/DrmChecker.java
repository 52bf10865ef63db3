package reader;

import ideas.IdeaItem;

/**
 * Marker for idea-circle note beans; such a note can be shown as a card in the chapter notes list.
 */
public interface DrmChecker extends IdeaItem {
}
