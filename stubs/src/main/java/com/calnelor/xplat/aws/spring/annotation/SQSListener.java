// Stand-in for the xplat AWS SDK's listener annotation (not served by any registry): names the
// queue that an AbsSQSListener bean consumes.
package com.calnelor.xplat.aws.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SQSListener {
    String queueName();
}
