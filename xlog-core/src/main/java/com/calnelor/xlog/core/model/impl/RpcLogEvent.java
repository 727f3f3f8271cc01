package com.calnelor.xlog.core.model.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An outgoing HTTP call.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RpcLogEvent extends HttpLogEvent {
}
