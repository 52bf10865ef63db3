// Stand-in for the Cheetah mini-game SDK (cmgame): no game list, no ads; it keeps the callbacks the host sets.
package com.cmcm.cmgame;

public interface IAppCallback {
    void gameClickCallback(String gameName, String gameId);
}
