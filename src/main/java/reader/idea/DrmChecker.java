package reader.idea;

/**
 * Marker for note beans whose fields are read by name (json, parcel); every such bean is an entry
 * of the book's note list.
 */
public interface DrmChecker extends NoteEntry {
}
