package com.rallaria.gamelet.api;

/**
 * Position and size, in pixels, of a view that GameletAPI.openApp creates in the activity's
 * window.
 */
public class ViewInfo {
    public int x;
    public int y;
    public int width;
    public int height;

    public ViewInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
