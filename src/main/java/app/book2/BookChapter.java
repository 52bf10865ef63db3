package app.book2;

public class BookChapter {
}
