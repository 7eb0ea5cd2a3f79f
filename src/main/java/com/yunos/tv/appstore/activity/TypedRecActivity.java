/*
 * Shows a recommendation page for one module, read along with its title from the module and name
 * intent extras, using the base home activity's layout and adapter. doRequest locks key input and
 * focus and shows loading while the typed recommendation data is fetched. The listener returns the
 * reply to onDataLoadComplete, which fills the adapter or reports the error and then unlocks
 * input.
 */
package com.yunos.tv.appstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.yunos.tv.appstore.BaseHomeActivity;
import com.yunos.tv.appstore.exception.AppstoreException;
import com.yunos.tv.appstore.net.DataMgr;
import com.yunos.tv.appstore.net.obj._TypedData;

import java.lang.ref.WeakReference;

/**
 * 按不同的类型（分类或专辑）给用户推荐页面
 */
public class TypedRecActivity extends BaseHomeActivity {
	public static final String KEY_MODULE = "module";
	public static final String KEY_NAME = "name";

	private final String TAG = "TypedRecActivity";

	private String module;

	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Extras are read before super.onCreate; when either is missing the activity finishes, but
		// super.onCreate still runs as the framework requires, and no request is made.
		Intent intent = getIntent();

		module = intent.getStringExtra(KEY_MODULE);
		name = intent.getStringExtra(KEY_NAME);
		if (module == null || name == null) {
			Log.e(TAG, "request TypedRec , but module or name is null");
			finish();
			super.onCreate(savedInstanceState);
			return;
		}
		super.onCreate(savedInstanceState);
		doRequest();
	}

	@Override
	protected String getPageTitle() {
		return name;
	}

	@Override
	protected void doRequest() {
		// Input and focus stay off until onDataLoadComplete turns them back on, after success or
		// failure alike.
		setKeyEventEnable(false);
		showLoadding();
		stopFocus();
		DataMgr.getInstance().typedRec(module, new TypedRecDataRequestListener(new WeakReference<>(this)));
		mNeedReuqest = false;
	}

	private void onDataLoadComplete(boolean success, _TypedData result, AppstoreException exception) {
		hideLoadding();
		if (success) {
			mAdapter.parseTypedRecData(result);
			onRequestSuccess();
		} else {
			// Failure sets the inherited mNeedReuqest again so the request can be retried.
			mNeedReuqest = true;
			onRequestError();
		}
		startFocus();
		setKeyEventEnable(true);
	}

    private static class TypedRecDataRequestListener implements DataMgr.IDataRequestListener<_TypedData>{
        private final WeakReference<TypedRecActivity> ref;

        public TypedRecDataRequestListener(WeakReference<TypedRecActivity> typedRecActivityWeakReference) {
            ref = typedRecActivityWeakReference;
        }

        @Override
        public boolean onRequestDone(boolean success, _TypedData result, AppstoreException exception) {
            final TypedRecActivity activity = ref.get();
            // If the activity is gone, the reply is dropped and reported as successful.
            if (activity == null) {
                success = true;
            } else {
                activity.onDataLoadComplete(success, result, exception);
            }
            return success;
        }
    }
}
