package com.calnelor.xlog.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Selects methods to instrument: by name, by modifiers as in java.lang.reflect.Modifier (a method
 * matches when it has all of them), and by parameter type names (null matches every overload).
 */
@Data
@AllArgsConstructor
public class MethodSignature {
    private String name;
    private int modifiers;
    private String[] parameterTypeNames;
}
