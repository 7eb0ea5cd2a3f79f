/*
 * Stand-in for the analytics SDK's control type (outside code that no registry serves).
 */
package com.taobao.statistic;

public enum CT {
    Button
}
