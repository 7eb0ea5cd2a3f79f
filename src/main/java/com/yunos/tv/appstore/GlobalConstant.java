/*
 * Holds application-wide constants in one class: log tags, package names of other apps, request
 * base addresses, broadcast actions, account and app keys, preference keys, thread names and a
 * cookie list. Every field except SERVER_RSA_PRIVATEKEY is final, so code that reads them sees
 * fixed values. Code elsewhere refers to them by name instead of repeating the strings.
 */
package com.yunos.tv.appstore;

/**
 * 用来存放全局的一些常量
 */
public class GlobalConstant {

    /**
     * Log tags; the first three share a common prefix, and the rest are short topic words.
     */
    public static final String TAG = "alimarket";
    
    public static final String TAG_DATA = "alimarket-data";
    
    public static final String TAG_WIFI = "alimarket-wifi";

    public static final String TAG_UPDATE = "update";

    public static final String TAG_BROADCAST = "broadcast";

    public static final String TAG_STATUS = "status";

    public static final String TAG_SPEED = "speed";

    public static final String TAG_INSTALL = "install";
    
    public static final String TAG_CLEAN = "clean";

    public static final String TAG_PERIPHERAL = "peripheral";

    public static final String TAG_HTTP = "http";

    public static final String TAG_CACHE = "cache";
    
    public static final String TAG_IDC = "idc";
    
    public static final String TAG_SERVICEL = "service";
    
    public static final String TAG_CLOUD = "cloud";

    public static final String PRODUCT_ID = "5";
    
    /**
     * Compile-time false, so any branch that tests this flag is fixed at build time.
     */
    public static final boolean test = false;
    
    public static final String FAKE_APPSECRETKEY = "YOUR_FAKE_APP_SECRET_KEY";
    
    /**
     * Package names of other apps; each must match the installed package exactly to be found.
     */
    public static final String PKNAME_LIBAO = "com.yunos.tv.giftpackaction";
    public static final String PKNAME_VIDEOCHAT = "com.yunos.tv.videochat";
    public static final String PKNAME_CLOUGAME = "com.ubiLive.alitmall.gamenow";
    public static final String PKNAME_TVHELPER = "com.yunos.tvhelperinstallguider";
    public static final String PKNAME_CLOUDPHOTO = "com.kanboxtv.cloudphoto";
    public static final String PKNAME_XIAMIMUSIC = "com.xiami.tv";
    public static final String PKNAME_SAFEHOME = "com.yunos.tv.safehome";
    public static final String PKNAME_LOCALZONE = "com.yunos.localzone";
    public static final String PKNAME_JIPINGFEICHE = "com.ea.games.nfs13_row";
     
    
    public static final String PKNAME_HAIER_REMOTECLOUD = "com.haier.cloudremote";
    public static final String PKNAME_HAIER_BENDIMEITI = "com.hrtvbic.usb.S6A818";
    
    /**
     * Three request base addresses, each ending in "?", so query parameters can be appended
     * directly.
     */
    public static final String MTOP_FORMAL_INFO_URL = "http://api.m.taobao.com/rest/api3.do?";
    public static final String MTOP_REDAY_INFO_URL = "http://api.wapa.taobao.com/rest/api3.do?";
    public static final String MTOP_TEST_INFO_URL = "http://api.waptest.taobao.com/rest/api3.do?";

    /**
     * Broadcast action and extra strings; sender and receiver must use the same value.
     */
    public static final String BORDCAST_UPDATEABLE_COUNT = "com.yunos.appstore.UPDATEABLE_APP_COUNT";
    public static final String BORDCAST_RECENTLYAPP_UPDATE = "com.yunos.appstore.RECENTLYAPP_UPDATE";
    public static final String BORDCAST_OPEN_APP = "com.yunos.appstore.openapp";
    public static final String BORDCAST_APP_NAME = "com.yunos.appstore.appname";
    public static final String ACCOUNT_APPKEY_TEST = "YOUR_ACCOUNT_APP_KEY";
    public static final String ACCOUNT_APPSECRET_TEST = "YOUR_ACCOUNT_APP_SECRET";
    
    public static final boolean ENBALE_USERTRACK = true;
    
    public static final String APP_TEST_KEY = "YOUR_APP_KEY";
    public static final String APP_TEST_SECRET = "YOUR_APP_SECRET";
    
    /**
     * The only mutable field: it starts null and can be assigned later, so readers must check for
     * null.
     */
    public static String SERVER_RSA_PRIVATEKEY = null;
    
    /**
     * Preference keys; stored flags are looked up by these exact strings, so renaming one loses
     * the stored value.
     */
    public static final String PREF_KEY_INIT_APPINFO = "appInfo_isNeedInit";
    
    public static final String PREF_KEY_INIT_WHITELIST = "myList_isNeedInit";
    
    public static final int MASK_ALPAH_DURATION = 200;

    // 毛玻璃模糊半径
    public static final int FROSTED_READIUS = 15;
    
    /**
     * Names given to worker threads, which makes each thread recognisable in thread dumps and
     * logs.
     */
    public static final String THREAD_NAME_DATA_REQUEST = "com.yunos.tv.appstore-data";
    
    public static final String THRAD_NAME_IDC = "com.yunos.tv.appstore-idc"; // idc 服务
    
    public static final String THRAD_NAME_OPERATOR = "com.yunos.tv.appstore-operator";
    
    /**内部服务**/
    public static final String THREAD_NAME_INNER_DATA = "com.yunos.tv.appstore-inner.data";
    
    
    /**
     * 会话保持的 cookie
     */
    public static final String[] APPSTORE_COOKIES = {
            "BIGipServeraliyun-maps_80_pool"
    };
}
