/*
 * Reads and writes an int progress value through a getter and setter.
 */
package reader.callback;

public interface ProgressListener {
    public int getProgress();
    public void setProgress(int value);
}
