/*
 * Holds the result of checking an issue key: whether it exists, the key checked and its status,
 * each with a plain getter and setter.
 */
package com.draroto.svnfeeder;

public class CheckJira {

    /**
     * Package-private, so code in the same package can read and write these directly without the
     * accessors.
     */
    boolean exists;
    String currentKey;
    String status;

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public void setCurrentKey(String currentKey) {
        this.currentKey = currentKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
