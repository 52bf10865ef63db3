package book;

public class BookState {
    /**
     * All fields are public and mutable, and nothing here checks their ranges.
     */
    public String filePath;
    public int chapterIndex;
    public int position;
    public int state;
    public boolean isFinished;
    public String encoding;
    public String lastPosition;
}
