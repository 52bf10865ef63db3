package app.download;

public interface ProgressListener {
}
