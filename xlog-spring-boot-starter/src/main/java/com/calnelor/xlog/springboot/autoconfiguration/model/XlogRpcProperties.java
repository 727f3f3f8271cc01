/*
 * Groups four nested settings objects, one per client kind named by its fields; each is created at
 * construction, so reading one yields a default instance until a setter replaces it.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;

@Data
public class XlogRpcProperties {

    private XlogRestTemplateProperties restTemplate = new XlogRestTemplateProperties();

    private XlogFeignProperties feign = new XlogFeignProperties();

    private XlogOkHttpProperties okHttp = new XlogOkHttpProperties();

    private XlogApacheClientProperties apacheClient = new XlogApacheClientProperties();
}
