package y4;

public interface LayoutInfo {
}
