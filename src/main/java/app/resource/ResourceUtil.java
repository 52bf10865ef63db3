package app.resource;

public class ResourceUtil {
}
