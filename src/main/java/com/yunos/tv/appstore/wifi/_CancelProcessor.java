/*
 * Handles the cancel request by asking DownloadHelper to cancel the named package's download.
 */
package com.yunos.tv.appstore.wifi;

import com.yunos.tv.appstore.business.util.DownloadHelper;

public class _CancelProcessor implements IProcessor {
	
    public CommonResponse process(String pkName) {
        NanoHTTPD.logd("_CancelProcessor.process pkName-" + pkName);
        CommonResponse response = new CommonResponse();
        NanoHTTPD.logd("_CancelProcessor.process response-" + response);
        // The response keeps its success defaults whatever the cancel does.
        doCancel(pkName);
        return response;
    }

	private boolean doCancel(String pkName) {
	    DownloadHelper.cancelDownload(pkName);
		return true;
	}
}
