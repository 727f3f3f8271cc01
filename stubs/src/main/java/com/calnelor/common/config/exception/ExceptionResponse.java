// Stand-in for the common-config error body (not served by any registry): an error code, the
// exception's message and the request path.
package com.calnelor.common.config.exception;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExceptionResponse {
    private String code;
    private String message;
    private String path;
}
