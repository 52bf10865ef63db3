package app.notes;

public class NoteManager {
}
