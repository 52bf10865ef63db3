package reader.idea;

public class NoteEntry {
}
