/*
 * RestTemplate preset to send requests through Apache HttpComponents with connect and read
 * timeouts, so a server that never answers makes a call fail instead of hanging.
 */
package com.calnelor.xlog.springboot.setting.resttemplate;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class XlogSettingRestTemplate extends RestTemplate {
    public XlogSettingRestTemplate() {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        // Both timeouts are in milliseconds: 10 * 1000 gives 10 seconds each.
        factory.setConnectTimeout(10 * 1000);
        factory.setReadTimeout(10 * 1000);
        this.setRequestFactory(factory);
    }
}
