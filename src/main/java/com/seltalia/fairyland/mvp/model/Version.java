/*
 * Describes an upgrade check: a top-level force flag plus an ordered list of upgrade entries, each
 * with an id, version text, message, url, an int force flag and a number. The class only stores
 * and returns these values; it does not compare versions or pick an entry.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Version implements Serializable {

    /**
     * A fixed serial id keeps serialized Version objects readable after compatible edits to this
     * class, instead of failing on a recomputed id.
     */
    private static final long serialVersionUID = -7241422035310338721L;

    private boolean forceUpgrade;

    private LinkedList<UpgradesBean> upgrades;

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public LinkedList<UpgradesBean> getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(LinkedList<UpgradesBean> upgrades) {
        this.upgrades = upgrades;
    }

    /**
     * Non-static inner class, so each entry refers to its enclosing Version. Its forceflag is an
     * int while Version's flag is a boolean, and nothing in this class links the two.
     */
    public class UpgradesBean implements Serializable {
        private String updateid;
        private String version;
        private String updatemsg;
        private String url;
        private int forceflag;
        private int updatenum;

        public String getUpdateid() {
            return updateid;
        }

        public void setUpdateid(String updateid) {
            this.updateid = updateid;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUpdatemsg() {
            return updatemsg;
        }

        public void setUpdatemsg(String updatemsg) {
            this.updatemsg = updatemsg;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getForceflag() {
            return forceflag;
        }

        public void setForceflag(int forceflag) {
            this.forceflag = forceflag;
        }

        public int getUpdatenum() {
            return updatenum;
        }

        public void setUpdatenum(int updatenum) {
            this.updatenum = updatenum;
        }
    }
}
