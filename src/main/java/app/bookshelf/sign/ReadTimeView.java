/*
 * Callbacks for a reading-progress view: set minutes, show, hide, query visibility.
 */
package app.bookshelf.sign;

public interface ReadTimeView {

    int FLAG_SHOW = 0x01;
    int FLAG_HIDE = 0x02;

    int FLAG_READING = 0x04;
    int FLAG_DONE = 0x07;

    void setProgress(int minute);

    boolean isShowing2();

    void show();

    void hide();

}
