/*
 * Reports a relationship property whose declared inverse is missing, storing the relationship
 * metadata beside the base class's entity info.
 */
package com.lorribex.fluid.model.validation;

import com.lorribex.fluid.model.EntityInfo;

public class InverseRelationshipMissingError extends ModelValidationError<InverseRelationshipMissingError> {
    private EntityInfo.RelationshipInfo relationshipInfo;

    public EntityInfo.RelationshipInfo getRelationshipInfo() {
        return relationshipInfo;
    }

    public InverseRelationshipMissingError setRelationshipInfo(EntityInfo.RelationshipInfo relationshipInfo) {
        this.relationshipInfo = relationshipInfo;
        return this;
    }

    @Override
    public String toString() {
        // For inversedBy owner on property crew of class Truck this yields "Inverse relationship
        // (owner) missing for property Truck::crew".
        return "Inverse relationship (" + relationshipInfo.inversedBy + ") missing for property " +
                getEntityInfo().className + "::" + relationshipInfo.propertyName;
    }
}
