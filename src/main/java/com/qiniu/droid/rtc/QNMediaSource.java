package com.qiniu.droid.rtc;

import org.qnwebrtc.CalledByNative;

/**
 * 媒体源类
 */
public class QNMediaSource {
    public final String url;

    /**
     * 构造一个 QNMediaSource 对象
     *
     * @param url 播放源地址
     */
    public QNMediaSource(String url) {
        // Final and unchecked here; native code reads it through getUrl().
        this.url = url;
    }

    /**
     * 获取 播放源地址
     *
     * @return 地址
     */
    @CalledByNative
    public String getUrl() {
        return url;
    }
}
