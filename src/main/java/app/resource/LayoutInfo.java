package app.resource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serves a book's inner resources (images, css of epub chapters) to the layout engine.
 */
public interface LayoutInfo {
    /** the book's resources can be served now */
    boolean isReady();

    /** the book has resources to serve at all */
    boolean isEnabled();

    /**
     * Writes the resource at path (bytes startPos..endPos, -1 for the end) as an http-like
     * response to os; false when it is missing.
     */
    boolean writeResource(OutputStream os, String path, int startPos, int endPos) throws IOException;
}
