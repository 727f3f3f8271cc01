/*
 * Reuses MQ message compaction so the class-name lookup finds this event type.
 */
package com.calnelor.xlog.logsender.model.impl;

public class MessageBusProducerLogEventCompacter extends MqLogEventCompacter {
}
