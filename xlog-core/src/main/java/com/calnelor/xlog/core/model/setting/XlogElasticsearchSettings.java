package com.calnelor.xlog.core.model.setting;

import com.calnelor.xlog.core.model.setting.common.RequestText;

import lombok.Data;

/**
 * Elasticsearch calls: requestText.blackPathPattern selects the requests whose body is not logged.
 */
@Data
public class XlogElasticsearchSettings {
    private RequestText requestText = new RequestText();
}
