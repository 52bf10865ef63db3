package chaplist;

public class ChapListPrefs {
}
