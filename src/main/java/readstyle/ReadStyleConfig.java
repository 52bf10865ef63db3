package readstyle;

public class ReadStyleConfig {
}
