// Stand-in for the Janus standalone SDK's listener annotation (not served by any registry): marks a
// listener bean and names the queue whose messages MessageSenderUtils delivers to it.
package com.calnelor.apollo.janus.standalone.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalMessageEventListener {
    String queueName();
}
