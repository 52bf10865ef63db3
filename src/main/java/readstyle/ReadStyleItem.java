package readstyle;

/**
 * A reading style offered in the font/theme panel (a preset or a downloadable one with a preview
 * image).
 */
public class ReadStyleItem {
    public String styleId;
    public String styleName;
    /** display name of the style's theme */
    public String name;
    /** preview image, empty for built-in styles */
    public String imageUrl;
}
