package com.lorribex.fluid

import com.lorribex.fluid.model.EntityInfo
import com.lorribex.fluid.model.ReflectionModel
import com.lorribex.fluid.transformers.Transformer
import java.lang.reflect.Type

/**
 * The Model is the registry for the tables and entities (and way to translate them)
 * Each connection has a specific model.
 */
class Model {

    val reflectionModel = ReflectionModel()
    val transformers = hashMapOf<String, Transformer>()

    /**
     * Register class in the model.
     */
    fun registerEntityClass(entityClass: Class<*>) = reflectionModel.registerEntityClass(entityClass)

    /**
     * Register a custom value transformer.
     */
    fun registerTransformer(transformer: Transformer) {
        // One transformer per identifier; registering the same identifier again replaces the
        // earlier one.
        transformers[transformer.identifier] = transformer
    }

    /**
     * Validate the model. Checks everything in the model registry
     * to ensure there isn't any issue with the declared structure.
     *
     * Run this method before any usage and expect it to throw if
     * the structure is not valid/correct.
     */
    fun validate() = reflectionModel.validate()

    /**
     * Retrieve the information about an individual entity
     */
    fun getEntityInfo(entity: Entity): EntityInfo = reflectionModel.getEntityInfo(entity::class.java)

    /**
     * Retrieve the information about an individual entity
     */
    fun getEntityInfo(entityClass: Class<*>): EntityInfo = reflectionModel.getEntityInfo(entityClass)

    /**
     * Convert a typed value (from entity) to string
     * (which will most likely be inserted into the DB)
     */
    fun transformValueToDb(valueType: Type, value: Any?, transformerType: String = ""): String? {
        // Null maps to null without consulting any transformer.
        if (value == null) {
            return null
        }

        // Int, Long, String, Double and Float (primitive or boxed) are checked before
        // transformers, so a transformer cannot override them.
        if (valueType == Int::class.java || valueType == Int::class.javaObjectType) {
            return value.toString()
        } else if (valueType == Long::class.java || valueType == Long::class.javaObjectType) {
            return value.toString()
        } else if (valueType == String::class.java) {
            return value.toString()
        } else if (valueType == Double::class.java || valueType == Double::class.javaObjectType) {
            return value.toString()
        } else if (valueType == Float::class.java || valueType == Float::class.javaObjectType) {
            return value.toString()
        }

        val transformer = transformers[transformerType]
        if (transformer != null) {
            val result = transformer.serialize(value)
            // A null result counts as failure and falls through to the exception.
            if (result != null) {
                return result
            }
        }

        throw RuntimeException("Unable to transform to db value ($value) valueType ($valueType) transformerType ($transformerType)")
    }

    /**
     * Convert a string value (from database) to its typed form
     */
    fun transformValueFromDb(valueType: Type, value: String?, transformerType: String = ""): Any? {
        // Null maps to null in this direction too.
        if (value == null) {
            return null
        }

        if (valueType == Int::class.java || valueType == Int::class.javaObjectType) {
            // toInt and friends throw NumberFormatException on bad text: "12" gives 12, but "1.5"
            // fails for Int.
            return value.toInt()
        } else if (valueType == Long::class.java || valueType == Long::class.javaObjectType) {
            return value.toLong()
        } else if (valueType == String::class.java) {
            return value.toString()
        } else if (valueType == Double::class.java || valueType == Double::class.javaObjectType) {
            return value.toDouble()
        } else if (valueType == Float::class.java || valueType == Float::class.javaObjectType) {
            return value.toFloat()
        }

        val transformer = transformers[transformerType]
        if (transformer != null) {
            // As when writing, a null result from the transformer ends in the exception below.
            val result = transformer.unserialize(value)
            if (result != null) {
                return result
            }
        }

        throw RuntimeException("Unable to transform from db value ($value) valueType ($valueType) transformerType ($transformerType)")
    }
}
