package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An Elasticsearch low-level REST call; name is the last endpoint segment.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ElasticsearchLogEvent extends HttpLogEvent {
    private String endpoint;
    private Integer indexCount;
}
