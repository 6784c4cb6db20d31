/*
 * Holds the maximum number of images the picker lets the user select.
 */
package com.quatetia.media;

public class SelectionLimit {

    private int maxCount;

    public int getMaxCount() {
        return maxCount;
    }

    public SelectionLimit(int max) {
        this.maxCount = max;
    }
}
