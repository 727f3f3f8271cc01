/*
 * Re-sends a "Running" version event while the application runs, carrying all current
 * XlogProperties as JSON and the version read from SpringApplication's package.
 */
package com.calnelor.xlog.springboot.xlogversion;

import com.alibaba.fastjson2.JSON;
import com.calnelor.xlog.logsender.model.VersionLogSender;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Sends the version event again every hour while the application runs (the first one is sent at
 * start-up by XlogVersionConfiguration).
 */
public class XlogVersionSchedule {

    private final VersionLogSender versionLogSender;

    private final XlogProperties xlogProperties;

    public XlogVersionSchedule(VersionLogSender versionLogSender, XlogProperties xlogProperties) {
        this.versionLogSender = versionLogSender;
        this.xlogProperties = xlogProperties;
    }

    /**
     * Both values are 3,600,000 ms. The first run comes one hour after start-up, and each later
     * run comes one hour after the previous one finishes, so slow sends never overlap.
     */
    @Scheduled(initialDelay = 60 * 60 * 1000, fixedDelay = 60 * 60 * 1000)
    public void send() {
        // getImplementationVersion reads the manifest of the jar that holds SpringApplication, so
        // it gives Spring Boot's version, and null when no manifest supplies one.
        versionLogSender.send(
                "Running",
                JSON.toJSONString(xlogProperties),
                SpringApplication.class.getPackage().getImplementationVersion());
    }
}
