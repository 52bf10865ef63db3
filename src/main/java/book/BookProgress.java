package book;

/**
 * Download and reading progress shown on a shelf cover.
 */
public class BookProgress {
    public int id;
    /** download status: 0 none or complete, 1 downloading, 2 paused, 3 waiting, 4 complete */
    public int status;
    /** state reloaded from the book row (its download status) */
    public int state;
    /** download progress 0..1 */
    public float progress;
    public float percent;
    /** reading progress 0..1 */
    public float position;

    public BookProgress() {
    }

    public BookProgress(int id) {
        this.id = id;
    }
}
