package app.layout;

public interface LayoutInfo {
}
