package com.calnelor.xlog.springboot.setting.model;

/**
 * ## Xlog setting动态刷新
 */
public interface XlogSettingWorker {
    /**
     * 初始化并开始刷新XlogSettings
     */
    void init();
}
