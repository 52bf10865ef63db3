package app.bookupdate;

public interface BookUpdateCallback {
}
