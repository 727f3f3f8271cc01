package com.calnelor.xlog.core.model.impl;

import com.calnelor.xlog.core.model.LogEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An event with no fields of its own, such as a business log (its entries go to ext).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DefaultLogEvent extends LogEvent {
}
