// Stand-in for the Janus standalone SDK's acknowledgement (not served by any registry): a status
// and a result text.
package com.calnelor.apollo.janus.standalone.sdk.message;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AckTuple<S, R> {
    private S status;
    private R result;
}
