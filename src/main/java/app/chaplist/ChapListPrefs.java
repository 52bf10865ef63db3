package app.chaplist;

public class ChapListPrefs {
}
