package app.bookupdate;

public class MagicChapterItem {
}
