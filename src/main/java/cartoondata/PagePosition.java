package cartoondata;

/**
 * Last reading mode and page of a comic for one screen orientation (screenType 1 portrait,
 * 2 landscape); stored in the openmode table.
 */
public class PagePosition {
    public String bookId;
    public int screenType;
    public int currentPageIndex;
    public int readMode;
    public int pageMode;
}
