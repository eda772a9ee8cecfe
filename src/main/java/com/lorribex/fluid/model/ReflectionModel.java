package com.lorribex.fluid.model;

import com.lorribex.fluid.Entity;
import com.lorribex.fluid.model.exceptions.UnknownEntityException;
import com.lorribex.fluid.model.validation.EntityInstantiationError;
import com.lorribex.fluid.model.validation.ForeignKeyNotMonitoredError;
import com.lorribex.fluid.model.validation.InverseRelationshipMismatchError;
import com.lorribex.fluid.model.validation.InverseRelationshipMissingError;
import com.lorribex.fluid.model.validation.ModelValidationError;
import com.lorribex.fluid.model.validation.ModelValidationException;
import com.lorribex.fluid.model.validation.PropertyNotMonitoredError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Keeps one EntityInfo per registered entity class and checks that the registered classes agree
 * with each other. Classes are registered first; validate then builds a throwaway instance of each
 * to read its monitored properties and foreign keys, and looks up each relationship's inverse on
 * the target class. validate collects every problem it finds and throws them together in a single
 * exception.
 */
public class ReflectionModel {

    HashMap<Class, EntityInfo> entityClasses;

    public ReflectionModel() {
        entityClasses = new HashMap<>();
    }

    public void registerEntityClass(Class entityClass){
        // Building the EntityInfo does all the reflection and may throw; registering a class again
        // replaces its earlier entry.
        entityClasses.put(entityClass,new EntityInfo(entityClass));
    }

    public EntityInfo getEntityInfo(Class type) {
        if (entityClasses.containsKey(type)) {
            return entityClasses.get(type);
        }
        // Lookups of unregistered classes fail at once rather than returning null.
        throw new UnknownEntityException(type);
    }

    /**
     * Call after every entity class is registered, because relationship targets are resolved
     * through getEntityInfo.
     */
    public void validate(){
        ArrayList<ModelValidationError> errors = new ArrayList<>();

        for(EntityInfo entityInfo : entityClasses.values()){
            Entity entityInstance = null;
            try {
                entityInstance = (Entity) entityInfo.defaultConstructor.newInstance();
            } catch (Exception e) {
                // A failing constructor is recorded and the rest of that entity's checks are
                // skipped, since the monitored sets come from the instance.
                errors.add(new EntityInstantiationError().setEntityInfo(entityInfo).setException(e));
                continue;
            }
            Set<String> monitoredProperties = entityInstance.getMonitoredProperties();
            Set<String> monitoredForeignKeys = entityInstance.getMonitoredForeignKeys();

            // allFields includes the primary key, so the key must be monitored as well.
            for(EntityInfo.FieldInfo fieldInfo : entityInfo.allFields.values()){
                if(!monitoredProperties.contains(fieldInfo.propertyName)){
                    errors.add(new PropertyNotMonitoredError().setEntityInfo(entityInfo).setFieldInfo(fieldInfo));
                }
            }

            for(EntityInfo.ForeignKeyInfo foreignKeyInfo : entityInfo.foreignKeys.values()){
                if(!monitoredForeignKeys.contains(foreignKeyInfo.propertyName)){
                    errors.add(new ForeignKeyNotMonitoredError().setEntityInfo(entityInfo).setForeignKeyInfo(foreignKeyInfo));
                }
            }

            for(EntityInfo.RelationshipInfo relationshipInfo : entityInfo.relationships.values()){

                // An unregistered target throws UnknownEntityException straight away instead of
                // being added to errors.
                EntityInfo targetEntityClass = getEntityInfo(relationshipInfo.targetClass);

                // For example, a ONE_TO_MANY with inversedBy "author" needs a MANY_TO_ONE named
                // "author" on the target.
                EntityInfo.RelationshipInfo inverseRelationship = targetEntityClass.relationships.get(relationshipInfo.inversedBy);

                if(inverseRelationship==null){
                    errors.add(new InverseRelationshipMissingError().setEntityInfo(entityInfo).setRelationshipInfo(relationshipInfo));
                    continue;
                }

                if(!relationshipInfo.relationshipType.isOpposite(inverseRelationship.relationshipType)){
                    errors.add(new InverseRelationshipMismatchError().setEntityInfo(entityInfo).setRelationshipInfo(relationshipInfo));
                }

            }
        }
        // Nothing is thrown when all checks pass.
        if(errors.size()>0)
            throw new ModelValidationException().addErrors(errors);
    }



}
