package com.yunos.tvtaobao.uuid;

/**
 * Told once when CloudUUID.generateUUIDAsyn ends.
 */
public interface IUUIDListener {

    /**
     * @param errorCode a code of Constants, NO_ERROR when the uuid is known
     * @param duration  the seconds it took
     */
    void onCompleted(int errorCode, float duration);
}
