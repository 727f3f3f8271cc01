// Stand-in for the xrmq component's delay levels (not served by any registry): the names of the
// RocketMQ broker's default delay levels, indexed by level (0 = no delay, 1..18 = 1s..2h).
package com.xfrcpls.xcomponent.xrmq.domain.model;

public final class DelayLevel {
    public static final String[] NAMES = {
            "0s", "1s", "5s", "10s", "30s", "1m", "2m", "3m", "4m", "5m", "6m",
            "7m", "8m", "9m", "10m", "20m", "30m", "1h", "2h"
    };

    private DelayLevel() {
    }
}
