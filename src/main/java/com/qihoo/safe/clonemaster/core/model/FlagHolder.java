/*
 * Holds a boolean fixed at construction and exposes it only through getFlag.
 */
package com.qihoo.safe.clonemaster.core.model;

public class FlagHolder {
    private boolean flag;

    public FlagHolder(boolean value) {
        this.flag = value;
    }

    public boolean getFlag() {
        return flag;
    }
}
