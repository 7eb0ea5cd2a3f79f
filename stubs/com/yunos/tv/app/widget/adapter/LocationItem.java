package com.yunos.tv.app.widget.adapter;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * one tile of a FocusSpecificLocationLayout, with its place and size in pixels.
 */
public interface LocationItem {
    int getType();

    int getX();

    int getY();

    int getWidth();

    int getHeight();
}
