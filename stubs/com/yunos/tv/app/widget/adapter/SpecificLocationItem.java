package com.yunos.tv.app.widget.adapter;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * a tile at a fixed place.
 */
public class SpecificLocationItem implements LocationItem {
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;

    public SpecificLocationItem(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getX() {
        return mX;
    }

    @Override
    public int getY() {
        return mY;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
