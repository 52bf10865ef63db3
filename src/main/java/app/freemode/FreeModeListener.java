/*
 * Two no-argument callbacks, one for opening and one for closing.
 */
package app.freemode;

public interface FreeModeListener {
    void onOpen();
    void onClose();
}
