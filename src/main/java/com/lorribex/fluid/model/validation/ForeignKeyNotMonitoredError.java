/*
 * Reports a foreign key property that is not monitored, pairing the entity info from the base
 * class with the foreign key's metadata through chained setters.
 */
package com.lorribex.fluid.model.validation;

import com.lorribex.fluid.model.EntityInfo;

public class ForeignKeyNotMonitoredError extends ModelValidationError<ForeignKeyNotMonitoredError> {
    private EntityInfo.ForeignKeyInfo foreignKeyInfo;

    public EntityInfo.ForeignKeyInfo getForeignKeyInfo() {
        return foreignKeyInfo;
    }

    public ForeignKeyNotMonitoredError setForeignKeyInfo(EntityInfo.ForeignKeyInfo foreignKeyInfo) {
        this.foreignKeyInfo = foreignKeyInfo;
        return this;
    }

    @Override
    public String toString() {
        // Both setters must run before this, since both objects are dereferenced.
        return "Foreign key not monitored: " + getEntityInfo().className + "::" + foreignKeyInfo.propertyName;
    }
}
