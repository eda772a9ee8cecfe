/*
 * Reports a relationship whose inverse side does not match, holding the relationship metadata
 * alongside the entity info; setters return this so both can be set in one chain.
 */
package com.lorribex.fluid.model.validation;

import com.lorribex.fluid.model.EntityInfo;

public class InverseRelationshipMismatchError extends ModelValidationError<InverseRelationshipMismatchError> {
    private EntityInfo.RelationshipInfo relationshipInfo;

    public EntityInfo.RelationshipInfo getRelationshipInfo() {
        return relationshipInfo;
    }

    public InverseRelationshipMismatchError setRelationshipInfo(EntityInfo.RelationshipInfo relationshipInfo) {
        this.relationshipInfo = relationshipInfo;
        return this;
    }

    @Override
    public String toString() {
        // Formats as Class::property, so both setters must have run first.
        return "Inverse relationship mismatch for property " + getEntityInfo().className + "::" + relationshipInfo.propertyName;
    }
}
