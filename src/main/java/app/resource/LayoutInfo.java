package app.resource;

public interface LayoutInfo {
}
