/*
 * A serializable bean pairing a long id with a name, so it can travel inside an Intent or Bundle.
 */
package com.duanqu.aizhufu.data;

import java.io.Serializable;

public class SinaContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String name;

    public SinaContactInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
