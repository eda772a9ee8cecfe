package com.lorribex.fluid

import com.lorribex.fluid.model.EntityInfo
import com.lorribex.fluid.querybuilder.insert
import com.lorribex.fluid.querybuilder.select
import com.lorribex.fluid.querybuilder.update
import com.lorribex.fluid.relationships.HasOne
import com.lorribex.fluid.relationships.ManyToOne
import com.lorribex.fluid.relationships.Relationship
import kotlin.reflect.KProperty

/**
 * Base for a persisted row. Properties, foreign keys and relationships are registered by name, and
 * change tracking compares live values against the last snapshot.
 */
abstract class Entity(val connectionName: String? = null) {

    // The connection for this entity - lazily retrieved from the repository
    val connection: DatabaseConnection by lazy {
        // Resolved on first use, not at construction, so the connection only has to be registered
        // before the entity is first read or saved. A null name is passed through as is.
        DatabaseRepository.requireConnection(connectionName)
    }

    // The model from the connection
    val model: Model by lazy {
        connection.model
    }

    // Entity info from the model
    val entityInfo: EntityInfo by lazy {
        connection.model.getEntityInfo(this)
    }

    // Table name from entity info
    val tableName: String by lazy {
        entityInfo.table
    }

    // Original property values for change detection
    protected var originalPropertyValues: HashMap<String, Any?>? = null
    protected var originalForeignKeyValues: HashMap<String, Long?>? = null

    // Tracks which properties are monitored
    protected val monitoredPropertyProps: HashMap<String, KProperty<*>> = HashMap()

    // Tracks which foreign keys are monitored
    protected val monitoredForeignKeyProps: HashMap<String, KProperty<*>> = HashMap()

    // Tracks which relationships are monitored
    protected val monitoredRelationshipProps: HashMap<String, KProperty<*>> = HashMap()

    // Map holding all defined properties
    protected val monitoredPropertiesMap: HashMap<String, Any?> = HashMap()

    // Map holding all foreign keys
    protected val monitoredForeignKeysMap: HashMap<String, ForeignKey> = HashMap()

    // Map holding all relationships
    protected val monitoredRelationshipsMap: HashMap<String, Relationship> = HashMap()

    // Maps a foreign key name to its Relationship instance for targeted cache invalidation
    protected val monitoredForeignKeyRelationships: HashMap<String, Relationship> = HashMap()

    // Marks all properties as dirty
    protected var allPropertiesDirty: Boolean = false

    // Tracks which properties have changed
    protected val dirtyProperties: HashMap<String, Boolean> = HashMap()

    // Tracks foreign key changes
    protected val dirtyForeignKeys: HashMap<String, Boolean> = HashMap()

    /**
     * A new entity counts as dirty until fromCursor or save takes a snapshot.
     */
    init {
        forceAllPropertiesDirty()
    }

    // Get all monitored property names
    val monitoredProperties: Set<String>
        get() = monitoredPropertiesMap.keys

    // Get all monitored foreign key names
    val monitoredForeignKeys: Set<String>
        get() = monitoredForeignKeysMap.keys

    // Get all monitored relationship names
    val monitoredRelationships: Set<String>
        get() = monitoredRelationshipsMap.keys

    // Check if any values have changed
    val hasChangedProperties: Boolean
        get() = changedProperties.isNotEmpty()

    // Get changed properties since last snapshot
    val changedProperties: Map<String, Any?>
        get() {
            // Before any snapshot, every property is reported as changed. The copy means the
            // filter never iterates the live map.
            val currentMap = HashMap(monitoredPropertiesMap)
            val originalMap = originalPropertyValues ?: return currentMap

            return currentMap.filter { (key, value) ->
                originalMap[key] != value
            }
        }

    // Check if any foreign keys have changed
    val hasChangedForeignKeys: Boolean
        get() = changedForeignKeys.isNotEmpty()

    // Get changed foreign keys
    val changedForeignKeys: Map<String, Long?>
        get() {
            // Reads relatedId live. Before any snapshot, every foreign key is reported as changed.
            val currentMap = HashMap<String, Long?>()
            for ((name, fk) in monitoredForeignKeysMap) {
                currentMap[name] = fk.relatedId
            }
            val originalMap = originalForeignKeyValues ?: return currentMap

            return currentMap.filter { (key, value) ->
                originalMap[key] != value
            }
        }

    // Get the primary key property name
    open val primaryKeyPropertyName: String
        get() = "id"

    // Get/Set primary key value
    var primaryKeyValue: Long?
        get() = getPropertyValue(primaryKeyPropertyName) as Long?
        set(value) = setPropertyValue(primaryKeyPropertyName, value)

    // Get a property value by name
    fun getPropertyValue(propertyName: String): Any? {
        // Unknown names throw, so a null result always means a registered property holding null.
        if (!monitoredPropertiesMap.containsKey(propertyName)) {
            throw RuntimeException("Property is not defined ${this::class.simpleName}::$propertyName")
        }

        return monitoredPropertiesMap[propertyName]
    }

    // Get a property value for storage in db
    fun getPropertyValueForDb(propertyName: String): String? {
        // Null short-circuits here, so transformValueToDb never receives null.
        val value = getPropertyValue(propertyName) ?: return null
        val fieldInfo = entityInfo.getFieldInfo(propertyName)

        return model.transformValueToDb(
            fieldInfo.valueType,
            value,
            fieldInfo.type,
        )
    }

    /**
     * Stops at the first unknown name, and values applied before it stay set.
     */
    fun setPropertyValues(values: HashMap<String, Any?>) {
        for (value in values) {
            setPropertyValue(value.key, value.value)
        }
    }

    // Set a property value by name
    fun setPropertyValue(propertyName: String, value: Any?) {
        if (!monitoredPropertiesMap.containsKey(propertyName)) {
            throw RuntimeException("Property is not defined ${this::class.simpleName}::$propertyName")
        }

        monitoredPropertiesMap[propertyName] = value
    }

    // Set property value from cursor data
    fun setPropertyValueFromCursor(propertyName: String, cursorHelper: CursorHelper) {
        // Null is detected on the cursor, so transformValueFromDb never receives null.
        if (cursorHelper.isNull(propertyName)) {
            setPropertyValue(propertyName, null)
        } else {
            val fieldInfo = entityInfo.getFieldInfo(propertyName)
            setPropertyValue(
                propertyName,
                model.transformValueFromDb(
                    fieldInfo.valueType,
                    cursorHelper.stringOrNull(propertyName),
                    fieldInfo.type,
                ),
            )
        }
    }

    // Get a foreign key value by field name
    fun getForeignKeyValue(foreignKeyName: String): Long? {
        if (!monitoredForeignKeysMap.containsKey(foreignKeyName)) {
            throw RuntimeException("Foreign key is not defined ${this::class.simpleName}::$foreignKeyName")
        }

        return monitoredForeignKeysMap[foreignKeyName]?.relatedId
    }

    // Set a foreign key value by field name
    fun setForeignKeyValue(foreignKeyName: String, value: Long?) {
        if (!monitoredForeignKeysMap.containsKey(foreignKeyName)) {
            throw RuntimeException("Foreign key is not defined ${this::class.simpleName}::$foreignKeyName")
        }

        monitoredForeignKeysMap[foreignKeyName]?.relatedId = value
    }

    fun setForeignKeyEntity(foreignKeyName: String, relatedEntity: Entity?) {
        if (!monitoredForeignKeysMap.containsKey(foreignKeyName)) {
            throw RuntimeException("Foreign key is not defined ${this::class.simpleName}::$foreignKeyName")
        }

        monitoredForeignKeysMap[foreignKeyName]?.relatedEntity = relatedEntity
    }

    // Get relationship
    fun getRelationshipProperty(relationshipName: String): Any? {
        // Returns the Relationship object itself, not the related entity.
        if (!monitoredRelationshipsMap.containsKey(relationshipName)) {
            throw RuntimeException("Relationship is not defined ${this::class.simpleName}::$relationshipName")
        }

        val relationship = monitoredRelationshipsMap[relationshipName]
        return relationship
    }

    // Get properties as a values map for DB operations
    fun toDbValues(): HashMap<String, String?> {
        // Properties and foreign keys share one map. A foreign key with the same name as a
        // property overwrites it, because keys are added second.
        val values = HashMap<String, String?>()

        // Add monitored properties
        monitoredPropertiesMap.forEach { (key, _) ->
            values[key] = getPropertyValueForDb(key)
        }

        // Add foreign keys
        monitoredForeignKeysMap.forEach { (key, _) ->
            val value = getForeignKeyValue(key)
            values[key] = value?.toString()
        }

        return values
    }

    // Populate entity from cursor data
    open fun fromCursor(cursor: android.database.Cursor) {
        val helper = CursorHelper(cursor)

        // setPropertyValue throws unless the primary key is registered as a monitored property.
        // The loop below then reads it again through the field transform.
        setPropertyValue(primaryKeyPropertyName, helper.longOrNull(primaryKeyPropertyName))

        // Populate monitored properties
        for (propertyName in monitoredPropertiesMap.keys) {
            setPropertyValueFromCursor(propertyName, helper)
        }

        // Populate foreign keys
        for (propertyName in monitoredForeignKeysMap.keys) {
            // A null column gives a null foreign key.
            val foreignKey = helper.longOrNull(propertyName)
            setForeignKeyValue(propertyName, foreignKey)
        }

        // Take a snapshot after loading data (not dirty)
        snapshot()
    }

    // Load the current data from db into the entity
    fun refresh() {
        // Only refresh if we have a primary key
        val pkValue = primaryKeyValue ?: return

        // Fetch the latest data from the database
        val cursor =
            select()
                .from(tableName)
                .connection(connectionName)
                .where(primaryKeyPropertyName, pkValue.toString())
                .execute()

        // Apply the cursor data
        try {
            cursor.moveToFirst()
            // On an empty result, moveToFirst leaves the cursor after the last row, so a deleted row
            // leaves the entity unchanged.
            if (!cursor.isAfterLast) {
                fromCursor(cursor)
            }
        } finally {
            // Close the cursor to prevent resource leaks
            cursor.close()
        }
    }

    // Save the entity to database (insert or update)
    fun save() {
        // A key set by hand before the first save makes this an UPDATE, not an INSERT.
        val saveType =
            if (primaryKeyValue == null) SaveType.INSERT else SaveType.UPDATE

        // Runs before toDbValues, so values changed in the hook are written.
        onBeforeSave(saveType)

        if (saveType == SaveType.INSERT) {
            // Insert new entity
            val insertValues = toDbValues()
            // Always null unless onBeforeSave assigned a key. Dropping it lets the database assign
            // one.
            if (insertValues[primaryKeyPropertyName] == null) {
                insertValues.remove(primaryKeyPropertyName)
            }

            // Get the new primary key
            val newPrimaryKey =
                insert(tableName)
                    .connection(connectionName)
                    .values(insertValues)
                    .execute()
            // Goes through setPropertyValue, so the snapshot below records the new key.
            primaryKeyValue = newPrimaryKey
        } else {
            // Update existing entity
            val dbValues = toDbValues()
            // The key goes in the WHERE clause, not in SET.
            dbValues.remove(primaryKeyPropertyName)

            // Every column is written, not only the changed ones.
            update(tableName)
                .connection(connectionName)
                .set(dbValues)
                .where(primaryKeyPropertyName, primaryKeyValue.toString())
                .execute()
        }

        // Runs before the snapshot, so dirty flags and changedProperties still describe what was
        // just written.
        onAfterSave(saveType)

        snapshot()
    }

    // Delete the entity from database
    fun delete() {
        // Without a key nothing happens, and neither delete hook runs.
        if (primaryKeyValue != null) {
            onBeforeDelete()

            // Qualified to avoid resolving to this member function
            com.lorribex.fluid.querybuilder.delete()
                .from(tableName)
                .connection(connectionName)
                .where("$primaryKeyPropertyName = :$primaryKeyPropertyName", primaryKeyPropertyName to primaryKeyValue.toString())
                .execute()

            onAfterDelete()
        }
    }

    /**
     * Foreign keys are copied by relatedId rather than storing the ForeignKey objects. Those
     * objects are mutated in place, so storing them would make every later comparison equal.
     */
    protected fun snapshot() {
        // Store original values for change tracking
        val originalProps = HashMap(monitoredPropertiesMap)
        val originalFKs = HashMap<String, Long?>()
        for ((name, fk) in monitoredForeignKeysMap) {
            originalFKs[name] = fk.relatedId
        }
        originalPropertyValues = originalProps
        originalForeignKeyValues = originalFKs
        clearDirty()
    }

    // Registers a monitored property with its initial value
    internal fun onPropertyMonitored(prop: KProperty<*>, initialValue: Any?) {
        // Registering the same name again replaces the previous prop and value.
        monitoredPropertyProps[prop.name] = prop
        monitoredPropertiesMap[prop.name] = initialValue
    }

    // Registers a monitored foreign key with its initial value and relationship
    internal fun onForeignKeyMonitored(prop: KProperty<*>, initialValue: Long?, relationship: Relationship) {
        monitoredForeignKeyProps[prop.name] = prop
        monitoredForeignKeysMap[prop.name] = ForeignKey(prop.name).apply {
            relatedId = initialValue
        }
        monitoredForeignKeyRelationships[prop.name] = relationship
    }

    // Registers a monitored relationship
    internal fun onRelationshipMonitored(prop: KProperty<*>, relationship: Relationship) {
        monitoredRelationshipProps[prop.name] = prop
        monitoredRelationshipsMap[prop.name] = relationship
    }

    // Called when a monitored property value changes
    internal fun onPropertyChanged(prop: KProperty<*>, oldValue: Any?, newValue: Any?) {
        // A name missing from the snapshot compares as null. Reverting to the snapshot value makes
        // the property clean again, but before any snapshot every change is dirty.
        val originalVal = originalPropertyValues?.get(prop.name)
        if (originalPropertyValues != null && originalVal == newValue) {
            dirtyProperties.remove(prop.name)
        } else {
            dirtyProperties[prop.name] = true
        }

        onMonitoredPropertyChanged(prop.name, oldValue, newValue, prop)
    }

    // Called when a monitored foreign key changes.
    internal fun onForeignKeyChanged(prop: KProperty<*>, oldValue: Long?, newValue: Long?) {
        // Null when the key was registered without this entity, in which case no cache is touched.
        val relationship = monitoredForeignKeyRelationships[prop.name]
        when (relationship) {
            is HasOne<*> -> {
                // The cache is dropped only when a loaded related entity no longer matches the new
                // id.
                val current = relationship.current()
                if (current != null && current.primaryKeyValue != newValue) {
                    relationship.invalidateCache()
                }
            }

            is ManyToOne<*> -> {
                val current = relationship.attached()
                if (current != null && current.primaryKeyValue != newValue) {
                    relationship.invalidateCache()
                }
            }
        }

        // Always mark the foreign key dirty
        dirtyForeignKeys[prop.name] = true

        onMonitoredForeignKeyChanged(prop.name, oldValue, newValue, prop)
    }

    // Lifecycle hooks (override in subclasses if needed)
    protected open fun onBeforeSave(saveType: SaveType) {}

    protected open fun onAfterSave(saveType: SaveType) {}

    protected open fun onBeforeDelete() {}

    protected open fun onAfterDelete() {}

    // Override if subclass wants to take action on property changes
    protected open fun onMonitoredPropertyChanged(
        propertyName: String,
        oldValue: Any?,
        newValue: Any?,
        prop: KProperty<*>,
    ) {}

    // Override if subclass wants to take action on foreign key changes
    protected open fun onMonitoredForeignKeyChanged(
        foreignKeyName: String,
        oldValue: Long?,
        newValue: Long?,
        prop: KProperty<*>,
    ) {}

    /**
     * While set, this overrides per-name tracking. Passing false does not clear the per-name maps.
     */
    fun forceAllPropertiesDirty(dirty: Boolean = true) {
        allPropertiesDirty = dirty
    }

    protected fun clearDirty() {
        forceAllPropertiesDirty(false)
        clearDirtyProperties()
        clearDirtyForeignKeys()
    }

    protected fun clearDirtyProperties() {
        dirtyProperties.clear()
    }

    protected fun clearDirtyForeignKeys() {
        dirtyForeignKeys.clear()
    }

    /**
     * Foreign key changes are not counted here. Use isForeignKeyDirty or hasChangedForeignKeys for
     * those.
     */
    val isDirty: Boolean
        get() = allPropertiesDirty || dirtyProperties.isNotEmpty()

    fun isPropertyDirty(propertyName: String): Boolean = allPropertiesDirty || dirtyProperties.containsKey(propertyName)

    fun isForeignKeyDirty(foreignKeyName: String): Boolean = allPropertiesDirty || dirtyForeignKeys.containsKey(foreignKeyName)

    // Enumeration for save operation type
    enum class SaveType {
        // Chosen by save from whether primaryKeyValue is null at entry.
        INSERT,
        UPDATE,
    }
}
