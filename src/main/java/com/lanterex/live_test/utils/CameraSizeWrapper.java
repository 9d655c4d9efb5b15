package com.lanterex.live_test.utils;

/**
 * A camera size with its distance to the wanted size; ordered by that distance.
 */
public class CameraSizeWrapper implements Comparable<CameraSizeWrapper> {
    private int width;
    private int height;
    private int sizeDiff;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSizeDiff(int sizeDiff) {
        this.sizeDiff = sizeDiff;
    }

    @Override
    public int compareTo(CameraSizeWrapper other) {
        return Integer.compare(sizeDiff, other.sizeDiff);
    }
}
