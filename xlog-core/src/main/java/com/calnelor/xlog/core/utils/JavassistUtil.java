package com.calnelor.xlog.core.utils;

import com.calnelor.xlog.core.model.ClassMethodSignature;
import com.calnelor.xlog.core.model.MethodSignature;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.AccessFlag;

/**
 * Rewrites a library class before the JVM loads it: adds "public static ListenerType _listener"
 * and wraps each matching method so that, while _listener is set and does not skip the call, a new
 * event goes through beforeCall, afterCall (which gives the result) or onException.
 */
public class JavassistUtil {

    private static final Set<String> INSTALLED = ConcurrentHashMap.newKeySet();

    private JavassistUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean installEventListener(String className, String methodName, Class<?> listenerType, Class<?> eventType) throws Exception {
        return installEventListener(className, null, methodName, listenerType, eventType);
    }

    public static boolean installEventListener(String className, Class<?> neighbor, String methodName, Class<?> listenerType, Class<?> eventType) throws Exception {
        return installEventListener(className, neighbor, new MethodSignature[]{new MethodSignature(methodName, 0, null)}, listenerType, eventType);
    }

    public static boolean installEventListener(String className, Class<?> neighbor, String methodName, Integer modifiers, Class<?> listenerType, Class<?> eventType) throws Exception {
        return installEventListener(className, neighbor, new MethodSignature[]{new MethodSignature(methodName, modifiers == null ? 0 : modifiers, null)}, listenerType, eventType);
    }

    /**
     * Rewrites the nested class that each signature names; true when all of them were defined.
     */
    public static boolean installEventListener(String outerClassName, Class<?> neighbor, ClassMethodSignature[] classMethodSignatures, Class<?> listenerType, Class<?> eventType) throws Exception {
        boolean result = classMethodSignatures.length > 0;
        for (ClassMethodSignature signature : classMethodSignatures) {
            result &= installEventListener(signature.getClassName(), neighbor, signature.getMethodSignatures(), listenerType, eventType);
        }
        return result;
    }

    /**
     * Returns false when the class was rewritten before or no method matches. The class is defined
     * through the neighbor (a class of its package) when given, else in the context class loader.
     */
    public static synchronized boolean installEventListener(String className, Class<?> neighbor, MethodSignature[] methodSignatures, Class<?> listenerType, Class<?> eventType) throws Exception {
        if (INSTALLED.contains(className)) {
            return false;
        }
        ClassLoader loader = neighbor != null ? neighbor.getClassLoader() : Thread.currentThread().getContextClassLoader();
        ClassPool pool = new ClassPool(true);
        pool.insertClassPath(new LoaderClassPath(loader));
        pool.insertClassPath(new ClassClassPath(listenerType));
        pool.insertClassPath(new ClassClassPath(eventType));
        CtClass ctClass = pool.get(className);

        String listener = listenerType.getName();
        boolean changed = false;
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            // bridge methods only delegate to the method they bridge, which is wrapped itself
            if (Modifier.isAbstract(method.getModifiers()) || Modifier.isNative(method.getModifiers())
                    || (method.getMethodInfo().getAccessFlags() & AccessFlag.BRIDGE) != 0
                    || Arrays.stream(methodSignatures).noneMatch(s -> matches(method, s))) {
                continue;
            }
            if (!changed) {
                ctClass.addField(CtField.make(String.format("public static %s _listener;", listener), ctClass));
                changed = true;
            }
            wrap(ctClass, method, listener, eventType.getName());
        }
        if (!changed) {
            return false;
        }
        if (neighbor != null) {
            ctClass.toClass(neighbor);
        } else {
            ctClass.toClass(loader, null);
        }
        INSTALLED.add(className);
        return true;
    }

    private static boolean matches(CtMethod method, MethodSignature signature) {
        if (!method.getName().equals(signature.getName())
                || (method.getModifiers() & signature.getModifiers()) != signature.getModifiers()) {
            return false;
        }
        if (signature.getParameterTypeNames() == null) {
            return true;
        }
        try {
            String[] names = Arrays.stream(method.getParameterTypes()).map(CtClass::getName).toArray(String[]::new);
            return Arrays.equals(names, signature.getParameterTypeNames());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves the original body to a private copy and gives the method a body that calls the copy
     * between the listener's hooks.
     */
    private static void wrap(CtClass ctClass, CtMethod method, String listener, String event) throws Exception {
        String original = method.getName() + "$xlog$" + Math.abs(method.getSignature().hashCode());
        CtMethod copy = CtNewMethod.copy(method, original, ctClass, null);
        copy.setModifiers(Modifier.setPrivate(method.getModifiers()) & ~Modifier.VARARGS);
        ctClass.addMethod(copy);

        String target = Modifier.isStatic(method.getModifiers()) ? "null" : "this";
        boolean isVoid = method.getReturnType() == CtClass.voidType;
        String call = isVoid
                ? String.format("%s($$); l.afterCall(%s, e, $args, null); return;", original, target)
                : String.format("Object r = ($w) %s($$); return ($r) l.afterCall(%s, e, $args, r);", original, target);
        method.setBody("{"
                + String.format("%s l = _listener;", listener)
                + String.format("if (l == null || l.shouldSkip(%s, $args)) { return ($r) %s($$); }", target, original)
                + String.format("%s e = new %s();", event, event)
                + String.format("l.beforeCall(%s, e, $args);", target)
                + String.format("try { %s } catch (Throwable t) { l.onException(%s, e, t); throw t; }", call, target)
                + "}");
    }
}
