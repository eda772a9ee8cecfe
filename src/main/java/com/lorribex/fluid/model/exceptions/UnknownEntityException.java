/*
 * Exception thrown by ReflectionModel.getEntityInfo when asked for a class that was never
 * registered; it keeps that class.
 */
package com.lorribex.fluid.model.exceptions;

public class UnknownEntityException extends RuntimeException {

    private Class targetClass;

    public UnknownEntityException(Class targetClass, String message, Throwable cause) {
        super(message,cause);
        this.targetClass = targetClass;
    }

    public UnknownEntityException(Class targetClass, Throwable cause) {
        // The message ends by asking whether the entity class was registered.
        this(targetClass,"Could not find default Entity constructor for " + targetClass.getName() + ", did you forget to register the entity class?",cause);
    }

    /**
     * Used by getEntityInfo, which has no cause to pass.
     */
    public UnknownEntityException(Class targetClass) {
        this(targetClass,null);
    }

    public Class getTargetClass() {
        return targetClass;
    }
}
