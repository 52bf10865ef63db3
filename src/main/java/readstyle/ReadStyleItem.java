package readstyle;

public class ReadStyleItem {
}
