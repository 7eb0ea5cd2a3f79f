/*
 * Stand-in for the HTTP response of the aliyun base network library (outside code, not served by
 * any registry): the body of a finished request.
 */
package com.aliyun.base.net.http;

import java.nio.charset.Charset;

public class Response {

    private final byte[] body;

    Response(byte[] body) {
        this.body = body;
    }

    public String getString() {
        return new String(body, Charset.forName("UTF-8"));
    }
}
