package com.yunos.tvtaobao.uuid.constants;

/**
 * Holds only static values. The error codes share one int space, so a new code must not reuse an
 * existing number.
 */
public class Constants {

    public static final String UUID_VERSION =  "UUID VERSION 2.0 2013-03-06";

    public static final String HARDWARE_ID_PREFIX = "baba";
    /**
     * Not final, so it can be switched at runtime.
     */
    public static boolean DEBUG = false;

        /** The default error code. */
        public static final int NO_ERROR = 0;

        /** the default error type. */
        public static final int ERROR_OTHERS = -1;

        /** the uuid have acticvated  */
        public static final int ERROR_ALREADY_ACTIVATED = 14;

        /** this hardware id had used to query uuid two more. */
        public static final int ERROR_ACTIVATE_REPEAT = 17;

        /** Error network to request server or not netwrok connecttion in client end*/
        public static final int NETWORK_ERROR = 1024;

        /** Error parsing to xml */
        public static final int XML_ERROR = 1025;
}
