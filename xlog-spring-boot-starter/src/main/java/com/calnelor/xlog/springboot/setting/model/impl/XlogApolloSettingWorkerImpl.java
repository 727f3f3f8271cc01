/*
 * Keeps a shared XlogSettings instance in step with a YAML file held in Apollo. init derives the
 * Apollo file name and format from the configured namespace name, applies the current content
 * once, then registers a listener that reapplies each new content. runImmediately parses the YAML.
 * For each property declared on XlogSettings whose value changed, it copies the new value's
 * properties into the existing value object rather than swapping that object, so code holding
 * those objects sees the update.
 */
package com.calnelor.xlog.springboot.setting.model.impl;

import com.ctrip.framework.apollo.ConfigFile;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogSettingProperties;
import com.calnelor.xlog.springboot.setting.model.XlogSettingWorker;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Slf4j
public class XlogApolloSettingWorkerImpl implements XlogSettingWorker {

    private final XlogSettingProperties settingProperties;

    private final XlogSettings xlogSettings;

    public XlogApolloSettingWorkerImpl(XlogSettingProperties settingProperties, XlogSettings xlogSettings) {
        this.settingProperties = settingProperties;
        this.xlogSettings = xlogSettings;
    }

    @Override
    public void init() {
        String namespaceName = settingProperties.getNamespaceName();
        ConfigFile configFile = ConfigService.getConfigFile(calcSimpleName(namespaceName), calcFileFormat(namespaceName));
        runImmediately(configFile.getContent());
        configFile.addChangeListener(changeEvent -> runImmediately(changeEvent.getNewValue()));
    }


    /**
     * Synchronized so the first load in init and later listener callbacks apply one content at a
     * time.
     */
    @SneakyThrows
    public synchronized void runImmediately(String data) {
        org.yaml.snakeyaml.Yaml yaml = new org.yaml.snakeyaml.Yaml();
        // Blank or missing content yields a default XlogSettings, so emptying the Apollo file
        // resets changed properties to their defaults.
        XlogSettings newXlogSettings = StringUtils.isBlank(data) ? new XlogSettings() : yaml.loadAs(data, XlogSettings.class);
        for (PropertyDescriptor propertyDescriptor : BeanUtils.getPropertyDescriptors(XlogSettings.class)) {
            Method readMethod = propertyDescriptor.getReadMethod();
            // Only getters declared on XlogSettings itself count, which leaves out inherited ones
            // such as getClass.
            if (readMethod.getDeclaringClass() == XlogSettings.class) {
                Object newValue = readMethod.invoke(newXlogSettings);
                Object oldValue = readMethod.invoke(xlogSettings);
                if (!Objects.equals(newValue, oldValue)) {
                    BeanUtils.copyProperties(newValue, oldValue);
                }
            }
        }
        log.info(String.format("XlogSettings 从 Apollo 获取到配置数据\n%s", data));
        log.info(String.format("更新后的XlogSettings：\n%s", xlogSettings));
    }

    /**
     * The format is the text after the last dot, so "xlog.yml" gives "yml". A suffix that
     * ConfigFileFormat rejects becomes an IllegalArgumentException.
     */
    private ConfigFileFormat calcFileFormat(String namespaceName) {
        String[] split = namespaceName.split(Pattern.quote("."));
        try {
            return ConfigFileFormat.fromString(split[split.length - 1]);
        } catch (Exception ex) {
            throw new IllegalArgumentException("xlog.setting.namespaceName 必须以yml或yaml后缀名结尾");
        }
    }

    /**
     * Drops one trailing ".yml" or ".yaml", so "xlog.yaml" becomes "xlog". Other names pass
     * through unchanged.
     */
    private String calcSimpleName(String namespaceName) {
        return namespaceName.replaceAll("\\.yml$", "")
                .replaceAll("\\.yaml$", "");
    }

}
