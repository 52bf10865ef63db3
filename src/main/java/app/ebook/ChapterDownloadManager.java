package app.ebook;

public class ChapterDownloadManager {
}
