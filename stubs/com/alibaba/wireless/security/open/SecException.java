/*
 * Stand-in for the security SDK's checked exception (outside code, not served by any registry).
 */
package com.alibaba.wireless.security.open;

public class SecException extends Exception {

    private static final long serialVersionUID = 1L;
}
