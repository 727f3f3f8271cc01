/*
 * Declares no members, so all its behaviour comes from MqLogEventCompacter.
 */
package com.calnelor.xlog.logsender.model.impl;

public class StandaloneConsumerLogEventCompacter extends MqLogEventCompacter {
}
