package app.drm;

import book.LocalBook;

/**
 * Tells whether a book file is one of the server-protected formats whose chapters arrive
 * encrypted and are appended by the engine: ebk3 (9, 10), epub (5) and serialized epub (24).
 */
public class DrmChecker {
    public static boolean isDrmBook(String bookPath) {
        if (bookPath == null || bookPath.length() == 0) {
            return false;
        }
        switch (LocalBook.getTypeFromPath(bookPath)) {
            case 5:
            case 9:
            case 10:
            case 24:
                return true;
            default:
                return false;
        }
    }
}
