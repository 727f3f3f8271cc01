package com.calnelor.xlog.logsender.model;

import com.calnelor.xlog.core.model.XlogVersion;
import com.calnelor.xlog.core.model.impl.XlogVersionEvent;
import com.calnelor.xlog.core.utils.ApplicationUtil;

import org.apache.commons.lang3.StringUtils;

public class VersionLogSender {
    private final String storeName = "xlog-version";

    private final LogSender logSender;
    private final String name;
    private final XlogVersion version;


    public VersionLogSender(LogSender logSender, XlogVersion version, String name) {
        this.name = name;
        this.logSender = logSender;
        this.version = version;
    }

    /**
     * Builds one version event and hands it to the LogSender. Nothing is sent when the environment
     * is "dev", compared ignoring case.
     */
    public void send(String type, String setting, String springbootVersion) {
        if (ApplicationUtil.getEnv().equalsIgnoreCase("dev")) {
            return;
        }

        XlogVersionEvent event = new XlogVersionEvent();
        event.setStoreName(storeName);
        event.setName(name);
        event.setType(type);
        event.setSetting(setting);
        event.setXlogVersion(version.get());
        event.setSpringbootVersion(springbootVersion);
        // The Java version is three newline-separated lines: java.version, java.vendor, then the
        // VM name and VM version joined by a space.
        event.setJavaVersion(StringUtils.join(new String[]{System.getProperty("java.version"),
                System.getProperty("java.vendor"),
                System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")},
                "\n"));
        logSender.send(event);
    }
}
