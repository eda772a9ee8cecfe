/*
 * Reads one entity class by reflection and records how each annotated property maps to a column, a
 * relationship or a foreign key. The constructor does all the work: it indexes the public methods
 * by name, then visits each synthetic "<getter>$annotations" method and uses the annotations found
 * there to pair a getter with a setter. The result is sorted into fields, relationships and
 * foreignKeys, and the primary key is kept apart. allFields holds every column property, including
 * the primary key, and getFieldInfo is the lookup callers use on it.
 */
package com.lorribex.fluid.model;

import com.lorribex.fluid.Entity;
import com.lorribex.fluid.annotations.Field;
import com.lorribex.fluid.annotations.ForeignKey;
import com.lorribex.fluid.annotations.PrimaryKey;
import com.lorribex.fluid.annotations.Relationship;
import com.lorribex.fluid.annotations.Table;
import com.lorribex.fluid.model.exceptions.EntitySubclassException;
import com.lorribex.fluid.model.exceptions.MissingEntityConstructorException;
import com.lorribex.fluid.model.exceptions.MissingGetterException;
import com.lorribex.fluid.model.exceptions.MissingSetterException;
import com.lorribex.fluid.relationships.BelongsTo;
import com.lorribex.fluid.relationships.HasOne;
import com.lorribex.fluid.relationships.ManyToOne;
import com.lorribex.fluid.relationships.OneToMany;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Set;

/**
 * Filled once by the constructor; ReflectionModel builds one per registered class and reads its
 * maps and the default constructor.
 */
public class EntityInfo {
    public String className;
    public String table;
    /**
     * Only a public no-argument constructor is accepted; ReflectionModel.validate calls it to get
     * a throwaway instance.
     */
    public Constructor defaultConstructor;

    /**
     * Column properties other than the primary key, keyed by property name.
     */
    public HashMap<String, FieldInfo> fields = new HashMap<>();
    public HashMap<String, RelationshipInfo> relationships = new HashMap<>();
    public HashMap<String, ForeignKeyInfo> foreignKeys = new HashMap<>();
    public FieldInfo primaryKey;

    /**
     * Same as fields plus the primary key, so a lookup by name also finds the key column.
     */
    public HashMap<String, FieldInfo> allFields = new HashMap<>();

    /**
     * Uses allFields, so the primary key resolves too; an unknown name throws with a
     * "Class::property" message, for example "com.x.User::nam".
     */
    public FieldInfo getFieldInfo(String propertyName){
        if(allFields.containsKey(propertyName)){
            return allFields.get(propertyName);
        }else {
            throw new RuntimeException("Unknown field " + className + "::" + propertyName);
        }
    }

    /**
     * Inner (non-static) class, so each instance also refers to the EntityInfo that created it.
     */
    public class FieldInfo {
        public String propertyName;
        public String type;
        public Method getter;
        public Method setter;
        public Type valueType;

        public FieldInfo(String propertyName, String type, Method getter, Method setter) {
            this.propertyName = propertyName;
            this.type = type;
            this.getter = getter;
            this.setter = setter;
            // The setter must take at least one parameter; the type of its first parameter becomes
            // valueType.
            valueType = setter.getParameterTypes()[0];
        }

    }
    public enum RelationshipType{
        NONE,
        MANY_TO_ONE,
        ONE_TO_MANY,
        HAS_ONE,
        BELONGS_TO,
        ;

        /**
         * True only for the pairs MANY_TO_ONE/ONE_TO_MANY and HAS_ONE/BELONGS_TO, in either order;
         * NONE matches nothing.
         */
        public Boolean isOpposite(RelationshipType relationshipType){
            return (this == MANY_TO_ONE && relationshipType == ONE_TO_MANY) ||
                    (this == ONE_TO_MANY && relationshipType == MANY_TO_ONE) ||
                    (this == HAS_ONE && relationshipType == BELONGS_TO) ||
                    (this == BELONGS_TO && relationshipType == HAS_ONE);
        }
    }

    public class RelationshipInfo {
        public String propertyName;
        public RelationshipType relationshipType;
        public Class targetClass;
        /**
         * Property name of the matching relationship on the target class; validate looks it up
         * there.
         */
        public String inversedBy;
        public Method getter;

        public RelationshipInfo(String propertyName, RelationshipType relationshipType, Class targetClass, String inversedBy, Method getter) {
            this.propertyName = propertyName;
            this.relationshipType = relationshipType;
            this.targetClass = targetClass;
            this.inversedBy = inversedBy;
            this.getter = getter;
        }
    }

    public class ForeignKeyInfo {
        public String propertyName;
        public Method getter;
        public Method setter;

        public ForeignKeyInfo(String propertyName, Method getter, Method setter) {
            this.propertyName = propertyName;
            this.getter = getter;
            this.setter = setter;
        }
    }

    /**
     * Package-private, so entity metadata is created through ReflectionModel.registerEntityClass.
     */
    EntityInfo(Class targetClass) {

        if(!Entity.class.isAssignableFrom(targetClass)){
            throw new EntitySubclassException(targetClass);
        }

        className = targetClass.getName();

        HashMap<String,Method> allMethods = new HashMap<>();

        Table annotation = (Table) targetClass.getAnnotation(Table.class);
        // Without @Table the simple class name is used, e.g. com.x.User maps to table "User".
        table = annotation == null ? targetClass.getSimpleName() : annotation.name();

        // Keyed by name only, so overloads collapse to one Method, the last one getMethods lists.
        for(Method method : targetClass.getMethods()) {
            allMethods.put(method.getName(),method);
        }

        try {
            defaultConstructor = targetClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new MissingEntityConstructorException(targetClass,e);
        }

        for(String key : allMethods.keySet()) {

            Method metaMethod = allMethods.get(key);

            // Property annotations are read from the synthetic "<getter>$annotations" methods
            if(key.endsWith("$annotations")){

                // Strips the 12-character "$annotations" suffix, e.g. "getName$annotations" gives
                // "getName".
                String getterName = key.substring(0,key.length()-12);
                // Default for a bare name: "name" gives "setName"; the branches below replace it
                // for "is"/"get" prefixes.
                String setterName = "set" + getterName.substring(0,1).toUpperCase() + getterName.substring(1);

                // "is" counts as a prefix only when an uppercase letter follows: "isActive" gives
                // "setActive", but "island" keeps the default "setIsland".
                if(getterName.startsWith("is") && getterName.length()>2 && getterName.charAt(2)>='A' && getterName.charAt(2)<='Z'){
                    setterName = "set" + getterName.substring(2);
                }else if(getterName.startsWith("get")){
                    setterName = "set" + getterName.substring(3);
                }

                Method getterMethod = allMethods.get(getterName);

                String propertyName = getterName;

                // "getName" becomes "name"; an "is" getter keeps its full name, e.g. "isActive".
                if(getterName.startsWith("get")||getterName.startsWith("set")){
                    String temp = getterName.substring(3);
                    propertyName = temp.substring(0,1).toLowerCase() + temp.substring(1);
                }

                if(getterMethod == null){
                    throw new MissingGetterException(targetClass,getterName);
                }

                Object fieldAnnotation = metaMethod.getAnnotation(Field.class);
                Object idAnnotation = metaMethod.getAnnotation(PrimaryKey.class);
                Object relationshipAnnotation = metaMethod.getAnnotation(Relationship.class);
                Object foreignKeyAnnotation = metaMethod.getAnnotation(ForeignKey.class);

                // The checks are exclusive: @Field wins over @Relationship, which wins over
                // @ForeignKey, so each property lands in one map.
                if(fieldAnnotation!=null){

                    Method setterMethod = allMethods.get(setterName);

                    if(setterMethod == null)
                    {
                        throw new MissingSetterException(targetClass,setterName);
                    }

                    FieldInfo fieldInfo = new FieldInfo(propertyName,((Field) fieldAnnotation).type(), getterMethod, setterMethod);

                    // @PrimaryKey counts only together with @Field; if several properties carry
                    // it, the last one visited wins.
                    if (idAnnotation != null) {
                        primaryKey = fieldInfo;
                    } else {
                        fields.put(propertyName, fieldInfo);
                    }
                    allFields.put(propertyName, fieldInfo);
                }else if(relationshipAnnotation!=null){

                    RelationshipType relationshipType = RelationshipType.NONE;

                    if(getterMethod.getReturnType()==ManyToOne.class){
                        relationshipType = RelationshipType.MANY_TO_ONE;
                    }else if(getterMethod.getReturnType()==OneToMany.class){
                        relationshipType = RelationshipType.ONE_TO_MANY;
                    }else if(getterMethod.getReturnType()==HasOne.class){
                        relationshipType = RelationshipType.HAS_ONE;
                    }else if(getterMethod.getReturnType()==BelongsTo.class){
                        relationshipType = RelationshipType.BELONGS_TO;
                    }

                    // A @Relationship getter whose return type is none of the four relationship
                    // classes is skipped without error.
                    if(relationshipType != RelationshipType.NONE)
                    {
                        Type type = getterMethod.getGenericReturnType();
                        // The getter must declare a concrete type argument such as HasOne<User>;
                        // its first argument becomes the target class.
                        ParameterizedType paramType = (ParameterizedType) type;
                        Type[] argTypes = paramType.getActualTypeArguments();
                        Class paramClass = (Class) argTypes[0];

                        relationships.put(propertyName,new RelationshipInfo(propertyName,relationshipType,paramClass,((Relationship) relationshipAnnotation).inversedBy(),getterMethod));
                    }
                }else if(foreignKeyAnnotation!=null) {
                    Method setterMethod = allMethods.get(setterName);

                    if(setterMethod == null)
                    {
                        throw new MissingSetterException(targetClass,setterName);
                    }
                    foreignKeys.put(propertyName,new ForeignKeyInfo(propertyName,getterMethod,setterMethod));
                }
            }
        }
    }
}
