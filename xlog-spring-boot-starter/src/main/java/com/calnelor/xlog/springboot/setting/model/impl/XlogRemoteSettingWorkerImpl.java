/*
 * Keeps a shared XlogSettings object in step with YAML fetched over HTTP from the configured URL.
 * init does one fetch on the caller's thread, so a blank URL or an empty response fails there. It
 * then starts a daemon thread that repeats the fetch forever, sleeping before each attempt. Each
 * fetch parses into a fresh XlogSettings and copies the changed top-level property values into the
 * existing objects. Code holding the original instance therefore sees the updates.
 */
package com.calnelor.xlog.springboot.setting.model.impl;

import com.calnelor.xlog.core.exception.XlogException;
import com.calnelor.xlog.core.model.setting.XlogSettings;
import com.calnelor.xlog.springboot.autoconfiguration.model.XlogSettingProperties;
import com.calnelor.xlog.springboot.setting.model.XlogSettingWorker;
import com.calnelor.xlog.springboot.setting.resttemplate.XlogSettingRestTemplate;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.yaml.snakeyaml.Yaml;

public class XlogRemoteSettingWorkerImpl implements XlogSettingWorker, Runnable {

  private static final Logger log = LoggerFactory.getLogger(XlogRemoteSettingWorkerImpl.class);

  // rest请求模板
  private final XlogSettingRestTemplate restTemplate = new XlogSettingRestTemplate();
  // settingProperties
  private final XlogSettingProperties settingProperties;
  // 远程设置对象
  private final XlogSettings xlogSettings;

  public XlogRemoteSettingWorkerImpl(final XlogSettingProperties settingProperties,
      final XlogSettings xlogSettings) {
    this.settingProperties = settingProperties;
    this.xlogSettings = xlogSettings;
  }

  /**
   * The first fetch runs before the polling thread exists, so any exception it throws means no
   * polling thread is started.
   */
  @Override
  public void init() {
    // 获取xlog路径
    final String url = settingProperties.getUrl();

    // 立即更新配置
    runImmediately(url);

    // 启动轮询线程 (a daemon, so it does not keep the JVM from exiting)
    final Thread thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Only getters declared by XlogSettings itself are compared, which excludes inherited ones such
   * as getClass. When a value differs, its properties are copied into the existing nested object
   * rather than replacing it, so that object must already be non-null.
   */
  @SneakyThrows
  public void runImmediately(final String url) {
    // yaml对象
    final Yaml yaml = new Yaml();
    // 如果路径为空
    if (StringUtils.isBlank(url)) {
      throw new XlogException("xlog.setting.url 地址不可以为空!");
    }
    // 从网络拉取出配置
    String data = restTemplate.getForObject(url, String.class);
    // 如果为空
    if (StringUtils.isBlank(data)) {
      throw new XlogException(String.format("从 %s 拉取到的数据为空!", url));
    }
    // 设置用XlogSettings对象
    final XlogSettings newXlogSettings = yaml.loadAs(data, XlogSettings.class);
    // 设置器遍历
    for (final PropertyDescriptor propertyDescriptor : BeanUtils
        .getPropertyDescriptors(XlogSettings.class)) {
      // 获取GET方法
      final Method readMethod = propertyDescriptor.getReadMethod();
      // 获取定义类
      final Class<?> declaringClass = readMethod.getDeclaringClass();
      // 如果是XlogSettings定义的则
      if (declaringClass == XlogSettings.class) {
        // 获取新数据
        Object newValue = readMethod.invoke(newXlogSettings);
        // 获取旧数据
        Object oldValue = readMethod.invoke(xlogSettings);
        // 如果有一处不同
        if (!Objects.equals(newValue, oldValue)) {
          // 进行赋值
          BeanUtils.copyProperties(newValue, oldValue);
        }
      }
    }

    // 打印log
    log.info(String.format("XlogSettings 从 %s 拉取到配置数据\n%s", url, data));
    // 输出更新后数据
    log.info(String.format("更新后的XlogSettings：\n%s", xlogSettings));
  }

  @Override
  public void run() {
    // 死循环
    while (true) {
      // Any exception from a fetch is caught, so one bad response never ends the loop. After a
      // failure the error path sleeps and then the loop sleeps again. With pollingSeconds 30, the
      // next attempt comes 60 seconds after the failure.
      try {
        // 轮询时间
        sleep();
        // 立即更新配置
        runImmediately(settingProperties.getUrl());
      } catch (Exception ex) {
        log.warn("XlogSetting配置数据拉取线程遇到异常!", ex);
        try {
          // 遇到异常也需要睡眠
          sleep();
        } catch (Exception e) {
          log.warn("XlogSetting线程休眠时遇到异常!", e);
        }
      }
    }
  }

  /**
   * 睡眠
   */
  @SneakyThrows
  private void sleep() {
    // The interval has a floor of 15 seconds: pollingSeconds 5 gives 15000 ms, and 60 gives 60000
    // ms. The value is re-read on every sleep, so changes to the property are picked up.
    final int pollingMilliSeconds = Math.max(settingProperties.getPollingSeconds(), 15) * 1000;
    Thread.sleep(pollingMilliSeconds);
  }
}
