/*
 * ChapterPatchBase handler with only base behaviour, reporting book type code 8.
 */
package app.book;

public class DefaultChapterPatch extends ChapterPatchBase {
    public DefaultChapterPatch(String filePath) {
        super(filePath);
    }

    @Override
    public int getBookType() {
        return 8;
    }
}
