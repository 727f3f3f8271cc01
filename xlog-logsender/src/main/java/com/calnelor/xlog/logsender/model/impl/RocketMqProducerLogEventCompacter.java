/*
 * Defines a subtype that adds nothing and takes all its behavior from MqLogEventCompacter
 * unchanged.
 */
package com.calnelor.xlog.logsender.model.impl;

public class RocketMqProducerLogEventCompacter extends MqLogEventCompacter {
}
