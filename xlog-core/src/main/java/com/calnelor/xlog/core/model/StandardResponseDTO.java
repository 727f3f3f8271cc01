package com.calnelor.xlog.core.model;

import lombok.Data;

/**
 * The common response body; its code tells success against the configured success codes.
 */
@Data
public class StandardResponseDTO {
    private String code;
    private String message;
}
