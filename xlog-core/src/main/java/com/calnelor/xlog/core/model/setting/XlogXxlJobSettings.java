package com.calnelor.xlog.core.model.setting;

import com.calnelor.xlog.core.model.setting.common.RequestText;

import lombok.Data;

/**
 * XXL-Job: whether the job's parameter and result texts are left out (their sizes stay).
 */
@Data
public class XlogXxlJobSettings {
    private boolean ignoreRequestText;
    private boolean ignoreResponseText;
}
