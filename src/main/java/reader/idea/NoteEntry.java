package reader.idea;

/**
 * An entry of a book's note list (highlights with or without a remark, percent notes).
 */
public interface NoteEntry {
}
