/*
 * Stand-in for the security guard SDK (outside code, not served by any registry): the fields of a
 * request to sign.
 */
package com.taobao.wireless.security.sdk;

import java.util.HashMap;
import java.util.Map;

public class SecurityGuardParamContext {

    public String appKey;

    public Map<String, String> paramMap = new HashMap<String, String>();

    public int requestType;
}
