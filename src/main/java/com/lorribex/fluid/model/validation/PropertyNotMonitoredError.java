/*
 * Reports an entity property that is not monitored, storing its field metadata beside the entity
 * info kept by the base class.
 */
package com.lorribex.fluid.model.validation;

import com.lorribex.fluid.model.EntityInfo;

public class PropertyNotMonitoredError extends ModelValidationError<PropertyNotMonitoredError> {
    private EntityInfo.FieldInfo fieldInfo;

    public EntityInfo.FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public PropertyNotMonitoredError setFieldInfo(EntityInfo.FieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
        return this;
    }

    @Override
    public String toString() {
        // Entity info and field info must both be set before this is called.
        return "Property not monitored " + getEntityInfo().className + "::" +fieldInfo.propertyName;
    }
}
