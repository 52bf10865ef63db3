package listener;

public interface StyleChangeListener {
}
