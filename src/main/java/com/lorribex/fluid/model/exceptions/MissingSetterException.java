/*
 * Exception thrown when a @Field or @ForeignKey property has no setter under the derived name; it
 * keeps the class and that name.
 */
package com.lorribex.fluid.model.exceptions;

public class MissingSetterException extends RuntimeException {

    private Class targetClass;
    private String setterName;

    public MissingSetterException(Class targetClass, String setterName, String message, Throwable cause) {
        super(message,cause);
        this.targetClass = targetClass;
        this.setterName = setterName;
    }

    public MissingSetterException(Class targetClass, String setterName, Throwable cause) {
        // The message reads "Could not find setter (Class::setterName)", showing the derived name,
        // e.g. "setActive" for "isActive".
        this(targetClass,setterName,"Could not find setter (" + targetClass.getName() +  "::" + setterName + ")",cause);
    }

    /**
     * EntityInfo uses this form, with no cause, after a map lookup finds nothing.
     */
    public MissingSetterException(Class targetClass, String setterName) {
        this(targetClass,setterName,null);
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public String getSetterName() {
        return setterName;
    }
}
