/*
 * Callback for reader events carrying an event code and two ints; animation start and end are 1
 * and 2, and the other codes fall in 10–15, 21–23 and 31–32.
 */
package reader.callback;

public interface ReaderEventListener {

    int EVENT_ANIMATION_START = 1;
    int EVENT_ANIMATION_END = 2;

    int EVENT_C = 10;
    int EVENT_D = 11;
    int EVENT_E = 12;
    int EVENT_F = 13;
    int EVENT_G = 14;
    int EVENT_H = 15;

    int EVENT_I = 21;
    int EVENT_J = 22;
    int EVENT_K = 23;

    int EVENT_L = 31;
    int EVENT_M = 32;

    void onReaderEvent(int event, int code, int extra);
}
