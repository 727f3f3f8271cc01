// Stand-in for ExceptionContext of the rocketmq-spring build the xlog RocketMQ consumer was written
// against (the served rocketmq-spring has no such class): it holds, per consuming thread, the
// exception that the message handler threw, so the consumer listener can attach it to a failed
// consume. Whoever catches the handler's exception stores it with setException.
package org.apache.rocketmq.spring.support;

public final class ExceptionContext {
    private static final ThreadLocal<Throwable> EXCEPTION = new ThreadLocal<>();

    private ExceptionContext() {
    }

    public static void setException(Throwable throwable) {
        EXCEPTION.set(throwable);
    }

    public static Throwable getException() {
        return EXCEPTION.get();
    }
}
