/*
 * Handles the model request, returning the device's display name and this app's version name as a
 * ModelVO in the response data.
 */
package com.yunos.tv.appstore.wifi;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.util.SystemUtil;

public class _ModellProcessor implements IProcessor{
    
    public CommonResponse process() {
        NanoHTTPD.logd("_ModellProcessor.process");
        CommonResponse response = new CommonResponse();
        String name = getName();
        String version = getVersion();
        response.data = new ModelVO(name,version);
        NanoHTTPD.logd("_ModellProcessor.process response-" + response);
        return response;
    }
    
    private String getName() {
        ContentResolver cr = ASApplication.getContext().getContentResolver();
        String str = Settings.System.getString(cr,
        "device_name");
        // Falls back to Build.MODEL when the device_name system setting is unset.
        if (str == null) {
            str = Build.MODEL;
        }
        return str;
    }
    
    private String getVersion() {
        return SystemUtil.getVersionName();
    }
    
    private class ModelVO {
        public String model;
        public String version;
        ModelVO(String m,String v){
            model = m;
            version = v;
        }
    }
}
