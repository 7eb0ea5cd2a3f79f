/*
 * Shared error codes and the response envelope returned by the request processors. The web server
 * sends the JSON text produced by toString as the HTTP body.
 */
package com.yunos.tv.appstore.wifi;

import com.yunos.tv.as.serialize.json.JsonProcessor;

public interface IProcessor {
    public final static int CODE_GET_SERVER_LIST_FAIL = 1001;
    public final static int CODE_GET_RANDOM_LIST_FAIL = 1002;
    
    public final static int CODE_PARAMS_EMPTY = 2003;
    
    public final static int CODE_NO_APP = 3001;
    
    public final static int CODE_PARSE_FAIL = 4001;
    
    /**
     * The defaults describe success, so processors only overwrite fields when a request fails.
     */
    public static class CommonResponse { 
        public boolean success = true;
        public int code = 200;
        public String msg;
        public Object data;
        
        public String toString() {
            return JsonProcessor.serialize(this);
        }
    }
}
