package listener;

public interface OnCheckListener {
}
