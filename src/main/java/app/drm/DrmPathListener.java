/*
 * Callback that receives either a ready zip path or an error message.
 */
package app.drm;

public interface DrmPathListener {
    void onPathReady(String pathZip);

    void onPathError(String message);
}
