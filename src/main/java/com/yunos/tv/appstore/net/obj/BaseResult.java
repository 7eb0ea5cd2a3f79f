/*
 * Base for server results, recording where the data came from (NET by default) and optional extra
 * key-value data.
 */
package com.yunos.tv.appstore.net.obj;

import java.io.Serializable;
import java.util.Map;

public class BaseResult implements Serializable {

    private static final long serialVersionUID = -7557468015059013296L;
    /**
     * 数据来源
     */
    public DataSource mDataSource = DataSource.NET;
    /**
     * 附加的数据，例如下载任务信息等信息都可放到这里，非必须
     */
    public Map<String, String> callBackData;

    public enum DataSource {
        NET, DISK, MENM
    }

}
