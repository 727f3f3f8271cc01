/*
 * Mutable settings bean with Lombok accessors for an object sender: two endpoints, bucket, access
 * keys and queue size.
 */
package com.calnelor.xlog.springboot.autoconfiguration.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class XlogOssObjectSenderProperties {

    private boolean enabled = true;
    private String intranetEndPoint;
    private String internetEndPoint;
    private String bucketName;
    private String accessKeyId;
    private String secretAccessKey;
    /**
     * Lombok names this boolean's accessors isInternet and setInternet.
     */
    private boolean isInternet = false;

    private int queueSize = 100;

}
