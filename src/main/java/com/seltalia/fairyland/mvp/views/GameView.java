/*
 * View contract for a game-add result, given as a code and untyped data, and for game info given
 * as three ints.
 */
package com.seltalia.fairyland.mvp.views;

public interface GameView extends BaseView {

    void gameAddSuc(String code,Object data);

    void gameInfo(int coinBalance,int earlyMinutes,int exchangeRate);

}
