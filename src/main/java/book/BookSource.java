/*
 * Lets callers get a book's type code and paths without knowing the concrete class; LocalBook
 * implements it.
 */
package book;

public interface BookSource {
    int getBookType();
    String getAbsolutePath();
    String getPath();
}
