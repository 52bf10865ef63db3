/*
 * Serializable, read-only feed channel holding only an id and a display name.
 */
package com.draralio.sdk.data.entity;

import java.io.Serializable;

/**
 * 信息流频道
 */
public class Channel implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
