package com.ixmedor.internalad;

/**
 * 廣告流程結束後通知主程式
 */
public interface InternalAdCallback {
    /**
     * @param success 插入式廣告是否彈出成功
     */
    void onFinish(boolean success);
}
