package com.calnelor.xlog.core.constant;

/**
 * Event types; each name is the one the event class takes by default (RpcLogEvent gives "Rpc").
 */
public enum EventType {
    RPC("Rpc");

    private final String name;

    EventType(String name) {
        this.name = name;
    }

    public String toName() {
        return name;
    }
}
