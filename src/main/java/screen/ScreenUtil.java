package screen;

public class ScreenUtil {
}
