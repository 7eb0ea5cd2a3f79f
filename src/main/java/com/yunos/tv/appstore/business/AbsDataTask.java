/*
 * Base for background data requests. run names the current thread, calls the subclass's doRequest
 * on it, then posts the result to the main thread, where the listener is told of success or
 * failure once. Subclasses report errors by setting mResultCode during doRequest.
 */
package com.yunos.tv.appstore.business;

import android.os.Handler;
import android.os.Looper;

import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.exception.AppstoreResultCode;

public abstract class AbsDataTask<T> implements Runnable
{
    public static final String TAG = "DataTask";
    protected DataMgr.IDataRequestListener<T> mDataListener;
    protected AppstoreResultCode mResultCode = AppstoreResultCode.SUCCESS;

    @Override
    public void run()
    {
        setupThreadPropertis();
        T result = doRequest();
        doCallback(result);
    }

    protected void setupThreadPropertis()
    {
        Thread.currentThread().setName("com.yunos.tv.appstore-data");
    }

    abstract T doRequest();

    private static Handler sResultHander = null;

    protected void doCallback(final T result)
    {
        if (sResultHander == null)
        {
            sResultHander = new Handler(Looper.getMainLooper());
        }

        sResultHander.post(new Runnable() {
            @Override
            public void run()
            {
                // Success needs both a SUCCESS code and a non-null result; a null result is
                // reported as a failure even when the code is SUCCESS.
                boolean isSucess = (mResultCode == AppstoreResultCode.SUCCESS && result != null);
                AppstoreException exception = isSucess ? null : new AppstoreException(mResultCode);
                if (mDataListener != null)
                {
                    mDataListener.onRequestDone(isSucess, result, exception);
                    // Cleared after the call so that running the task again does not notify the
                    // same listener a second time.
                    mDataListener = null;
                }
            }
        });

    }
}
