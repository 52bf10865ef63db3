/*
 * PDF handler, reporting book type code 23 and never reporting a loading state.
 */
package app.book;

public class PdfChapterPatch extends ChapterPatchBase {
    public PdfChapterPatch(String filePath) {
        super(filePath);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getBookType() {
        return 23;
    }
}
