package theme;

public class ColorUtils {
}
