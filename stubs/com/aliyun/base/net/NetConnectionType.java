/*
 * Stand-in for the connection type of the aliyun base network library (outside code, not served
 * by any registry): the kind of the active network as Android's ConnectivityManager reports it.
 */
package com.aliyun.base.net;

public enum NetConnectionType {
    NONE, WIFI, MOBILE, ETHERNET, OTHER
}
