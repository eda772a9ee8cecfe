/*
 * Base for database entities that can be written to JSON objects and rebuilt from them. A
 * SerializationInfo supplied by each subclass lists which properties and relationships take part
 * and under what JSON names. Plain fields go through an optional per-field Serializer, falling
 * back to Util.putSafeJson on output and DefaultSerializer on input. A relationship is written as
 * the related entity's uuid property under an "__UUID" key. When protected fields are requested it
 * is also written as an object holding the id the EntityMapper assigns. Reading resolves those ids
 * through the same EntityMapper, which ties the entities of one exchange together.
 */
package com.ixvaza.firehousescheduler.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.lorribex.fluid.annotations.Field
import com.lorribex.fluid.annotations.PrimaryKey
import com.lorribex.fluid.DatabaseRepository
import com.lorribex.fluid.Entity
import com.lorribex.fluid.delegates.MonitoredProperty
import com.lorribex.fluid.model.EntityInfo
import com.lorribex.fluid.relationships.HasOne
import com.lorribex.fluid.relationships.ManyToOne
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.services.calendartransfer.EntityMapper
import kotlin.reflect.KClass
import timber.log.Timber

abstract class BaseEntity: Entity(SparkDatabaseConnection.CONNECTION_NAME) {
    class SerializationInfo {
        /**
         * Hook for custom encoding of one field. serialize writes into outData, and unserialize
         * receives the field's value read as a string along with the whole input object.
         */
        abstract class Serializer {
            abstract fun serialize(field: Field, outData: JsonObject, entity: BaseEntity, propertyValue: Any?)

            abstract fun unserialize(field: Field, inData: JsonObject, entity: BaseEntity, jsonValue: String?)
        }

        class Field(
                val name: String,
                val alias: String? = null,
                val serializer: Serializer? = null) {
            /**
             * This is the key used in the JSON. It falls back to the property name when no alias
             * is set, so Field("startTime") uses "startTime".
             */
            val safeAlias: String
                get() {
                    return alias ?: name
                }
        }
        class Relationship(
                val name: String,
                val alias: String? = null) {
            val safeAlias: String
                get() {
                    return alias ?: name
                }
        }

        val fields: ArrayList<Field> = ArrayList()
        val relationships: ArrayList<Relationship> = ArrayList()

        /**
         * Returns this, so a subclass can chain calls while building its info.
         */
        fun addField(name: String, alias: String? = null, serializer: Serializer? = null): SerializationInfo {
            this.fields.add(Field(name, alias, serializer))
            return this
        }

        fun addRelationship(name: String, alias: String? = null): SerializationInfo {
            this.relationships.add(Relationship(name, alias))
            return this
        }
    }


    /**
     * Database primary key. The JSON "id" written by serializeProperties comes from the
     * EntityMapper, not from this property.
     */
    @Field @PrimaryKey var id: Long? by MonitoredProperty(null)


    /**
     * Protected fields are the relationship objects from serializeRelated. Their keys are added
     * after the properties, so a relationship alias equal to a property key replaces that
     * property.
     */
    fun serialize(entityMapper: EntityMapper, serializeProtectedFields: Boolean): JsonObject {
        val result = serializeProperties(entityMapper)

        if (serializeProtectedFields) {
            serializeRelated(entityMapper).entrySet().forEach {
                result.add(it.key, it.value)
            }
        }

        return result
    }

    /**
     * Built anew on each access and empty by default. An entity that doesn't override this
     * serializes to only the mapper "id".
     */
    protected open val serializationInfo: SerializationInfo
        get() {
            return SerializationInfo()
        }

    protected open fun serializeProperties(entityMapper: EntityMapper): JsonObject {
        val result = JsonObject()

        // A field with no serializer of its own is written directly. Either way, the raw property
        // value is fetched by the field's property name, not by its alias.
        serializationInfo.fields.forEach {
            if (it.serializer == null) {
                Util.putSafeJson(result, it.safeAlias, this.getPropertyValue(it.name))
            } else {
                it.serializer.serialize(it, result, this, this.getPropertyValue(it.name))
            }
        }

        // Related entities are referenced by their UUID
        serializationInfo.relationships.forEach {
            // Relationship names unknown to the entity metadata are skipped, as are relationship
            // kinds other than has-one and many-to-one.
            val info = this.entityInfo.relationships[it.name] ?: return@forEach

            when(info.relationshipType) {
                EntityInfo.RelationshipType.HAS_ONE -> {
                    val value = HasOne.prop(this, it.name).get() as BaseEntity?

                    if (value == null) {
                        // A missing related entity is written as an explicit JSON null, so the
                        // "__UUID" key is present either way.
                        result.add(it.safeAlias + "__UUID", JsonNull.INSTANCE)
                    } else {
                        Util.putSafeJson(result, it.safeAlias + "__UUID", value.getPropertyValue("uuid"))
                    }
                }
                EntityInfo.RelationshipType.MANY_TO_ONE -> {
                    val value = ManyToOne.prop(this, it.name).get() as BaseEntity?

                    if (value == null) {
                        result.add(it.safeAlias + "__UUID", JsonNull.INSTANCE)
                    } else {
                        Util.putSafeJson(result, it.safeAlias + "__UUID", value.getPropertyValue("uuid"))
                    }
                }
                else -> return@forEach
            }

        }

        // This is written last, so it replaces any field or alias also named "id".
        Util.putSafeJson(result, "id", entityMapper.generateIdForEntity(this))

        return result
    }

    /**
     * Each relationship becomes an object {"id": n} holding the mapper's id for the related
     * entity, which is the form fromSerialized reads back. A null relation becomes JSON null.
     */
    protected open fun serializeRelated(entityMapper: EntityMapper): JsonObject {
        val result = JsonObject()

        serializationInfo.relationships.forEach {
            val info = this.entityInfo.relationships[it.name] ?: return@forEach

            when(info.relationshipType) {
                EntityInfo.RelationshipType.HAS_ONE -> {
                    val value = HasOne.prop(this, it.name).get() as BaseEntity?

                    if (value == null) {
                        result.add(it.safeAlias, JsonNull.INSTANCE)
                    } else {
                        val valueObject = JsonObject()

                        Util.putSafeJson(valueObject, "id", entityMapper.generateIdForEntity(value))

                        result.add(it.safeAlias, valueObject)
                    }
                }
                EntityInfo.RelationshipType.MANY_TO_ONE -> {
                    val value = ManyToOne.prop(this, it.name).get() as BaseEntity?

                    if (value == null) {
                        result.add(it.safeAlias, JsonNull.INSTANCE)
                    } else {
                        val valueObject = JsonObject()

                        Util.putSafeJson(valueObject, "id", entityMapper.generateIdForEntity(value))

                        result.add(it.safeAlias, valueObject)
                    }
                }
                else -> return@forEach
            }

        }

        return result
    }

    /**
     * Fills this existing entity from data in a fixed order: fields first, then relationships,
     * then registration of this entity with the mapper.
     */
    open fun fromSerialized(data: JsonObject, entityMapper: EntityMapper) {
        serializationInfo.fields.forEach {
            if (it.serializer == null) {
                // The value is passed as a string, and DefaultSerializer reads the typed value
                // again from data itself.
                DefaultSerializer.unserialize(it, data, this, Util.getSafeJsonString(data, it.safeAlias))
            } else {
                it.serializer.unserialize(it, data, this, Util.getSafeJsonString(data, it.safeAlias))
            }
        }

        serializationInfo.relationships.forEach {
            val info = this.entityInfo.relationships[it.name] ?: return@forEach
            var value: Entity? = null

            val relatedJson = data[it.safeAlias]
            // Only the object form carries an id. A missing key, JSON null or any non-object value
            // leaves id null, which clears the relationship below.
            val id = if(relatedJson != null && relatedJson.isJsonObject) {
                val relatedJsonObject = relatedJson.asJsonObject

                Util.getSafeJsonLong(relatedJsonObject, "id")
            } else null

            if (id != null) {
                // A null returned by the mapper is treated the same as an absent reference in the
                // step below.
                value = entityMapper.getEntityForId(info.targetClass.kotlin as KClass<Entity>, id)
            }

            when(info.relationshipType) {
                EntityInfo.RelationshipType.HAS_ONE -> {
                    if (value == null) {
                        HasOne.prop(this, it.name).unset()
                    } else {
                        HasOne.prop(this, it.name).set(value)
                    }
                }
                EntityInfo.RelationshipType.MANY_TO_ONE -> {
                    if (value == null) {
                        ManyToOne.prop(this, it.name).detach()
                    } else {
                        ManyToOne.prop(this, it.name).attach(value)
                    }
                }
                else -> return@forEach
            }

        }

        // The data must carry an "id", or the !! throws. Registration comes after the
        // relationships are read, so this entity cannot be found by its id while its own
        // references are resolved.
        entityMapper.setEntityForId(Util.getSafeJsonLong(data, "id")!!, this)
    }

    /**
     * Only the listed fields are checked, so a changed relationship on its own reports false. The
     * scan stops at the first dirty field.
     */
    val hasChangedSerializableProperties: Boolean
        get() {
            this.serializationInfo.fields.forEach {
                if (this.isPropertyDirty(it.name)) {
                    Timber.d("Syncable property ${it.name} is dirty for entity ${this::class.simpleName}")
                    return true
                }
            }

            Timber.d("No dirty syncable properties for entity ${this::class.simpleName}")
            return false
        }

    companion object {
        /**
         * Creates a fresh instance through the default constructor in the entity metadata, then
         * fills it. The named connection must be registered, or the !! throws.
         */
        fun <T : BaseEntity> fromSerialized(klass: KClass<T>, data: JsonObject, entityMapper: EntityMapper): T {
            val connection = DatabaseRepository.getConnection(SparkDatabaseConnection.CONNECTION_NAME)!!
            val entity = connection.model.getEntityInfo(klass.java as Class<Entity>).defaultConstructor.newInstance() as T
            entity.fromSerialized(data, entityMapper)
            return entity
        }

        fun <T: BaseEntity> fromSerializedArray(klass: KClass<T>, arr: JsonArray, entityMapper: EntityMapper): List<T> {
            // Each element must be a JSON object. The entities are created and registered with the
            // mapper in array order.
            return arr.map { fromSerialized(klass, it.asJsonObject, entityMapper) }
        }
        
        /**
         * Output is readable by fromSerializedArray for relationships only when
         * serializeProtectedFields is true, since only then are the id objects it reads written.
         */
        fun Iterable<BaseEntity>.toSerializedArray(entityMapper: EntityMapper, serializeProtectedFields: Boolean): JsonArray {
            val arr  = JsonArray()

            forEach {
                arr.add(it.serialize(entityMapper, serializeProtectedFields))
            }
            
            return arr
        }
    }
}
