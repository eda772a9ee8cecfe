/*
 * Base for validation errors, holding the entity each one concerns.
 */
package com.lorribex.fluid.model.validation;

import com.lorribex.fluid.model.EntityInfo;

public abstract class ModelValidationError<T extends ModelValidationError> {
    private EntityInfo entityInfo;

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public T setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
        // Unchecked cast that holds because every subclass names itself as T, keeping chains
        // typed.
        return (T)this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
