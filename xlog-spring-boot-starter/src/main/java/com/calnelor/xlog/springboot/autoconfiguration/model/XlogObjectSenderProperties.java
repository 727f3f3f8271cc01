/*
 * Groups the OSS and mock object sender settings; each nested object is created up front, so
 * binding and getters start from non-null defaults.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

/**
 * @description: XlogObjectSenderProperties
 */
@Data
public class XlogObjectSenderProperties {

    private XlogOssObjectSenderProperties oss = new XlogOssObjectSenderProperties();
    private XlogMockObjectSenderProperties mock = new XlogMockObjectSenderProperties();

}
