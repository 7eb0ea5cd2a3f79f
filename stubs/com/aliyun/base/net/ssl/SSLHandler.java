/*
 * Stand-in for the SSL helper of the aliyun base network library (outside code, not served by
 * any registry). The platform's default certificate handling stays, so there is nothing to set up.
 */
package com.aliyun.base.net.ssl;

public class SSLHandler {

    public static void handleHttpsCertification() {
    }
}
