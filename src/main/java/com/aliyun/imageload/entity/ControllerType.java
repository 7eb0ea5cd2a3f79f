/*
 * Three constants for who consumes a result: view, listener, background.
 */
package com.aliyun.imageload.entity;

/**
 * 加载控制方式：默认监听器显示到View、调用者的监听器、后台只填缓存
 */
public enum ControllerType {
	VIEW, LINSTNER, BACKSTAGE
}
