/*
 * Wraps one value, the offline duration in minutes, exposed only through a getter.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class OfflineBean implements Serializable {

    //OfflineIncome int64  C 离线时长(分钟)
    private int offlineIncome;

    public int getOfflineIncome() {
        return offlineIncome;
    }

}
