/*
 * Click callback receiving the clicked View; action codes run 1 to 3, then 7, then 10 to 16.
 */
package reader.callback;

import android.view.View;

public interface ViewClickListener {

    int ACTION_A = 1;
    int ACTION_B = 2;
    int ACTION_C = 3;

    int ACTION_D = 7;
    int ACTION_E = 10;
    int ACTION_F = 11;
    int ACTION_G = 12;
    int ACTION_H = 13;
    int ACTION_I = 14;
    int ACTION_J = 15;
    int ACTION_K = 16;

    void onClick( View v);
}
