/*
 * Exception thrown when a class given for registration does not extend Entity; it keeps the
 * offending class for callers.
 */
package com.lorribex.fluid.model.exceptions;

import com.lorribex.fluid.Entity;

public class EntitySubclassException extends RuntimeException {
    private Class targetClass;

    public EntitySubclassException(Class targetClass, String message, Throwable cause) {
        super(message,cause);
        this.targetClass = targetClass;
    }

    public EntitySubclassException(Class targetClass) {
        // The message names both classes, e.g. "com.x.User must extend com.lorribex.fluid.Entity".
        this(targetClass,targetClass.getName() + " must extend " + Entity.class.getName(),null);
    }

    public Class getTargetClass() {
        return targetClass;
    }
}
