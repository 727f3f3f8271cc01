/*
 * Defines a subtype that adds nothing and takes all its behavior from HttpLogEventCompacter
 * unchanged.
 */
package com.calnelor.xlog.logsender.model.impl;

public class RpcLogEventCompacter extends HttpLogEventCompacter {
}
