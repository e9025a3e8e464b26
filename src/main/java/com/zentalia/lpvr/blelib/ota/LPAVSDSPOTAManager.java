package com.zentalia.lpvr.blelib.ota;

public abstract class LPAVSDSPOTAManager {
    /**
     * 发送ota数据
     *
     * @param data:需要发送的数据
     */
    public abstract void sendData(byte[] data);

    /**
     * Ota响应数据
     *
     * @param data:响应数据
     */
    public abstract void onResponse(byte[] data);

    /**
     * 开始ota
     * @param filePath 文件
     */
    public abstract int startOta(String filePath);

    /**
     * Ota错误回调
     *
     * @param errorCode:错误码
     */
    public abstract void otaErrorCallback(int errorCode);

    /**
     * Ota 完成回调
     */
    public abstract void otaCompleteCallback();

    /**
     * Ota 进度回调
     *
     * @param progress:升级进度
     */
    public abstract void otaProgressCallback(float progress);
}
