/*
 * Hooks the SQS service's sendRequestMsg method through JavassistUtil so each call can raise a
 * SqsProducerLogEvent to a MethodEventListener, and reports the outcome in the log.
 */
package com.calnelor.xlog.sqs;

import com.calnelor.xlog.core.model.MethodEventListener;
import com.calnelor.xlog.core.model.impl.SqsProducerLogEvent;
import com.calnelor.xlog.core.utils.JavassistUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * className: SqsPreparing
 * package: com.calnelor.xlog.sqs
 * description: sqs准备类，用于增强sendRequestMsg方法处理
 **/
public class SqsPreparing {
  private static final Logger log = LoggerFactory.getLogger(SqsPreparing.class);

  /**
   * Throwing here blocks instantiation even through reflection, so the class is used only through
   * its static method.
   */
  private SqsPreparing() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * 为SqsService.sendRequestMsg安装方法事件监听,记录生产者日志事件
   */
  public static void prepare() {
    final String sqsServiceClassName = "com.calnelor.xplat.aws.sqs.SqsService";
    final String sqsServiceMethodName = "sendRequestMsg";
    try {
      JavassistUtil.installEventListener(sqsServiceClassName, sqsServiceMethodName,
        MethodEventListener.class, SqsProducerLogEvent.class);
      log.info(String.format("%s 已完成字节码变更处理并载入到ClassLoader中...",sqsServiceClassName));
    } catch (Exception ex) {
      // Any exception is logged and swallowed, so prepare() returns normally whether or not the
      // hook was installed.
      log.error(String.format("%s 字节码变更失败...",sqsServiceClassName), ex);
    }
  }
}
