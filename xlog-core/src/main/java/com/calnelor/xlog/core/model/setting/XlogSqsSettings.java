/*
 * Holds the text limit for SQS producer events; null when unset.
 */
package com.calnelor.xlog.core.model.setting;

import lombok.Data;

/**
 * SQS producer.
 */
@Data
public class XlogSqsSettings {
    private Integer limitSize;
}
