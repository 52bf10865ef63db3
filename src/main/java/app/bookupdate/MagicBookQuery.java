package app.bookupdate;

public class MagicBookQuery {
}
