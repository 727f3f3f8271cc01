package com.calnelor.xlog.core.model.setting;

import java.util.List;

import lombok.Data;

/**
 * Standalone consumer: the text limit and the queue names left unlogged.
 */
@Data
public class XlogStandaloneConsumerSettings {
    private Integer limitSize;
    private List<String> blackNames;
}
