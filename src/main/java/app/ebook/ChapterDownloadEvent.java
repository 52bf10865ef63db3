package app.ebook;

public class ChapterDownloadEvent {
}
