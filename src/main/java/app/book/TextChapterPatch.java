/*
 * Plain-text handler, reporting book type code 25 and never reporting a loading state.
 */
package app.book;

public class TextChapterPatch extends ChapterPatchBase {
    public TextChapterPatch(String filePath) {
        super(filePath);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getBookType() {
        return 25;
    }
}
