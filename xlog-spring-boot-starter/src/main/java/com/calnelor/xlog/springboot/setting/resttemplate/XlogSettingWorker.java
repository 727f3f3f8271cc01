/*
 * Polls a configured URL for YAML text, checks it, and merges it into a shared XlogSettings
 * instance. run waits one polling interval and then calls runImmediately. runImmediately fetches
 * the text and walks its node tree with checkTags to reject nonstandard tags. It then binds the
 * text to a new XlogSettings and copies each sub-setting into the existing objects. A blank URL,
 * an empty response or an unknown tag raises XlogException, which run logs before waiting again.
 */
package com.calnelor.xlog.springboot.setting.resttemplate;

import com.calnelor.xlog.core.exception.XlogException;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogSettingProperties;

import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * @description: xlog 配置数据获取 跑批线程
 */
public class XlogSettingWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(XlogSettingWorker.class);
    private static final Yaml yaml = new Yaml();
    /**
     * If any composed node carries a tag outside this set, the whole payload is rejected before it
     * is bound to objects.
     */
    private static final Set<Tag> STANDARD_TAGS = new HashSet<>(Arrays.asList(
            Tag.STR, Tag.INT, Tag.FLOAT, Tag.BOOL, Tag.NULL, Tag.MAP, Tag.SEQ,
            Tag.TIMESTAMP, Tag.BINARY, Tag.SET, Tag.OMAP, Tag.PAIRS, Tag.MERGE));

    private final XlogSettingRestTemplate restTemplate = new XlogSettingRestTemplate();

    private final XlogSettingProperties settingProperties;
    /**
     * This object is updated in place rather than replaced, so every holder of this reference sees
     * the newly pulled values.
     */
    private final XlogSettings xlogSettings;

    public XlogSettingWorker(XlogSettingProperties settingProperties, XlogSettings xlogSettings) {
        this.settingProperties = settingProperties;
        this.xlogSettings = xlogSettings;
    }

    @Override
    public void run() {
        // Each round sleeps before fetching, so the first pull comes one interval after start.
        // After a failure the catch block also sleeps, so the next attempt comes two intervals
        // later.
        while (true) {
            try {
                sleep();
                runImmediately();
            } catch (Exception ex) {
                log.warn("XlogSetting配置数据拉取线程遇到异常!", ex);
                try {
                    sleep();
                } catch (Exception e) {
                    log.warn("XlogSetting线程休眠时遇到异常!", e);
                }
            }
        }
    }

    public void runImmediately() {
        runImmediately(settingProperties.getUrl());
    }

    @SneakyThrows
    public void runImmediately(String url) {
        if (StringUtils.isBlank(url)) {
            throw new XlogException("xlog.setting.url 地址不可以为空!");
        }

        String data = restTemplate.getForObject(url, String.class);

        if (StringUtils.isBlank(data)) {
            throw new XlogException(String.format("从 %s 拉取到的数据为空!", url));
        }

        // The check runs on the node tree before loadAs, so a payload with an unsupported tag
        // throws before any object is built.
        checkTags(yaml.compose(new StringReader(data)), Collections.newSetFromMap(new IdentityHashMap<>()));

        XlogSettings newXlogSettings = yaml.loadAs(data, XlogSettings.class);

        // 将新配置的各子配置项逐一复制到当前配置对象中
        for (PropertyDescriptor propertyDescriptor : BeanUtils.getPropertyDescriptors(XlogSettings.class)) {
            Method readMethod = propertyDescriptor.getReadMethod();

            // Skips properties whose getter comes from a superclass, such as getClass from Object,
            // so only XlogSettings' own sub-settings are copied.
            if (readMethod.getDeclaringClass() == XlogSettings.class) {
                // Copies field values into the existing sub-object instead of swapping it, so
                // references held elsewhere stay current.
                BeanUtils.copyProperties(
                        readMethod.invoke(newXlogSettings),
                        readMethod.invoke(xlogSettings)
                );
            }
        }

        log.info(String.format("XlogSettings 从 %s 拉取到配置数据\n%s", url, data));
        log.info(String.format("更新后的XlogSettings：\n%s", yaml.dump(xlogSettings)));

    }

    private static void checkTags(Node node, Set<Node> visited) {
        // The identity set skips nodes already seen, so an alias that reuses a node is checked
        // once and a recursive alias cannot loop forever.
        if (node == null || !visited.add(node)) {
            return;
        }
        if (!STANDARD_TAGS.contains(node.getTag())) {
            throw new XlogException(String.format("配置数据包含不支持的YAML标签: %s", node.getTag()));
        }
        if (node instanceof MappingNode) {
            for (NodeTuple tuple : ((MappingNode) node).getValue()) {
                checkTags(tuple.getKeyNode(), visited);
                checkTags(tuple.getValueNode(), visited);
            }
        } else if (node instanceof SequenceNode) {
            for (Node child : ((SequenceNode) node).getValue()) {
                checkTags(child, visited);
            }
        }
    }

    @SneakyThrows
    private void sleep() {
        // 最小间隔15s
        int pollingMilliSeconds = Math.max(settingProperties.getPollingSeconds(), 15) * 1000;
        Thread.sleep(pollingMilliSeconds);
    }
}
