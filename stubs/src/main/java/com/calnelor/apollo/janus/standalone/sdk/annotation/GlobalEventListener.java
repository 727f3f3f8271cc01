// Stand-in for the Janus standalone SDK's second listener annotation (not served by any registry):
// marks a listener bean like GlobalMessageEventListener and is delivered to the same way.
package com.calnelor.apollo.janus.standalone.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalEventListener {
    String queueName();
}
