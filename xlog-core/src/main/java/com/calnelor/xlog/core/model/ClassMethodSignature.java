package com.calnelor.xlog.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The methods to instrument in one (nested) class, named as the JVM names it (Outer$Inner).
 */
@Data
@AllArgsConstructor
public class ClassMethodSignature {
    private String className;
    private MethodSignature[] methodSignatures;
}
