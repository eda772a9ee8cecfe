/*
 * Exception for an entity class without a public no-argument constructor; it keeps the class and
 * the cause.
 */
package com.lorribex.fluid.model.exceptions;

public class MissingEntityConstructorException extends RuntimeException {

    private Class targetClass;

    public MissingEntityConstructorException(Class targetClass, String message, Throwable cause) {
        super(message,cause);
        this.targetClass = targetClass;
    }

    public MissingEntityConstructorException(Class targetClass, Throwable cause) {
        // Builds the message from the class name; EntityInfo passes the NoSuchMethodException as
        // the cause.
        this(targetClass,"Could not find default Entity constructor for " + targetClass.getName(),cause);
    }

    /**
     * Passes a null cause through the chain.
     */
    public MissingEntityConstructorException(Class targetClass) {
        this(targetClass,null);
    }

    public Class getTargetClass() {
        return targetClass;
    }
}
