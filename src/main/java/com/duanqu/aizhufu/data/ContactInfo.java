/*
 * A serializable contact record filled by ChooseContactActivity.loadContacts and sent back to the
 * caller inside an Intent. numberMap maps each digits-only number to whether it is ticked.
 */
package com.duanqu.aizhufu.data;

import java.io.Serializable;
import java.util.HashMap;

public class ContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    /**
     * Null until setNumberMap runs, and callers such as checkedContacts call methods on it
     * directly.
     */
    private HashMap<String,Boolean> numberMap;
    /**
     * Must be non-empty for ContactAdapter.setContacts, which reads its first character.
     */
    private String namePy;
    private String firstCharPy;

    public ContactInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String,Boolean> getNumberMap() {
        return numberMap;
    }

    public void setNumberMap(HashMap<String,Boolean> numberMap) {
        this.numberMap = numberMap;
    }

    public String getNamePy() {
        return namePy;
    }

    public void setNamePy(String namePy) {
        this.namePy = namePy;
    }

    public String getFirstCharPy() {
        return firstCharPy;
    }

    public void setFirstCharPy(String firstCharPy) {
        this.firstCharPy = firstCharPy;
    }
}
