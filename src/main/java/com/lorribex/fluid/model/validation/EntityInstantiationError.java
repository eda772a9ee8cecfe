/*
 * Records that an entity class could not be instantiated, keeping the caught exception alongside
 * the entity info from the base class.
 */
package com.lorribex.fluid.model.validation;

import com.lorribex.fluid.Util;

public class EntityInstantiationError extends ModelValidationError<EntityInstantiationError> {
    private Exception exception;

    public Exception getException() {
        return exception;
    }

    public EntityInstantiationError setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    @Override
    public String toString() {
        // Entity info must be set first, or this dereference fails.
        return "Unable to instantiate entity " + getEntityInfo().className + "\n" + Util.INSTANCE.getStackTraceFromException(exception);
    }
}
