/*
 * Exception thrown when a "$annotations" method has no matching getter; it keeps the class and the
 * getter name that was looked for.
 */
package com.lorribex.fluid.model.exceptions;

public class MissingGetterException extends RuntimeException {
    private Class targetClass;
    private String getterName;

    public MissingGetterException(Class targetClass, String getterName, String message, Throwable cause) {
        super(message,cause);
        this.targetClass = targetClass;
        this.getterName = getterName;
    }

    public MissingGetterException(Class targetClass, String getterName, Throwable cause) {
        // The message reads "Could not find getter (Class::getterName)".
        this(targetClass,getterName,"Could not find getter (" + targetClass.getName() +  "::" + getterName + ")",cause);
    }

    /**
     * EntityInfo uses this form, with no cause, since the lookup is a map miss rather than a
     * caught exception.
     */
    public MissingGetterException(Class targetClass, String getterName) {
        this(targetClass,getterName,null);
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public String getGetterName() {
        return getterName;
    }
}
