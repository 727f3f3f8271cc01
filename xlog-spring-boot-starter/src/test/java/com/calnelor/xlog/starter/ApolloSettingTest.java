/*
 * Checks that XlogSettings are filled from an Apollo namespace. The test writes a cached namespace
 * file, points Apollo at it through system properties, and starts a non-web context built from
 * XlogAutoConfiguration alone.
 */
package com.calnelor.xlog.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.springboot.autoconfiguration.XlogAutoConfiguration;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * xlog.setting.namespace-name reads the live settings from an Apollo namespace; here Apollo runs in
 * its local mode, from a namespace file in its cache folder.
 */
class ApolloSettingTest {

    @Test
    void settingsComeFromTheApolloNamespace(@TempDir Path cacheRoot) throws Exception {
        // The folder is named after the same app id that is set as app.id below, so Apollo looks
        // here for its cached namespaces.
        Path cache = Files.createDirectories(cacheRoot.resolve("xlog-test").resolve("config-cache"));
        Properties namespace = new Properties();
        namespace.setProperty("content", "api:\n  blackUrlPattern: /health.*\nrpc:\n  limitSize: 300\n");
        // The file name carries the app id and the namespace xlog.yml, the same values given as
        // app.id and xlog.setting.namespace-name.
        try (OutputStream out = Files.newOutputStream(cache.resolve("xlog-test+default+xlog.yml.properties"))) {
            namespace.store(out, null);
        }
        // These are system properties rather than context arguments because Apollo reads them
        // itself. Setting env to LOCAL keeps Apollo on the cache files.
        System.setProperty("app.id", "xlog-test");
        System.setProperty("env", "LOCAL");
        System.setProperty("apollo.cache-dir", cacheRoot.toString());
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(XlogAutoConfiguration.class)
                .web(WebApplicationType.NONE)
                .run("--xlog.enabled=true", "--xlog.object-sender.oss.enabled=false", "--xlog.setting.namespace-name=xlog.yml")) {
            XlogSettings settings = context.getBean(XlogSettings.class);
            assertThat(settings.getApi().getBlackUrlPattern()).isEqualTo("/health.*");
            assertThat(settings.getRpc().getLimitSize()).isEqualTo(300);
        } finally {
            // Cleared in finally so later tests in the same JVM start without these Apollo
            // settings, even when an assertion fails.
            System.clearProperty("app.id");
            System.clearProperty("env");
            System.clearProperty("apollo.cache-dir");
        }
    }
}
