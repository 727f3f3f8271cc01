package com.calnelor.xlog.core.model;

import lombok.Data;

/**
 * The tenant and user of a request, read from its token; tokenName is the header it came from.
 */
@Data
public class TenantInfo {
    private String tenantId;
    private String tenantCode;
    private String tenantName;
    private String userId;
    private String userName;
    private String tokenName;
}
