package com.lorribex.fluid

/**
 * Utility class to help define a foreign key.
 */
class ForeignKey(val name: String) {

    private var _relatedEntity: Entity? = null
    private var _relatedId: Long? = null

    /**
     * An explicitly set id wins; otherwise the cached entity's key is used.
     */
    var relatedId: Long?
        get() = _relatedId ?: _relatedEntity?.primaryKeyValue
        set(value) {
            // invalidate entity cache if necessary
            if (_relatedEntity?.primaryKeyValue != value) {
                _relatedEntity = null
            }

            _relatedId = value
        }

    var relatedEntity: Entity?
        get() = _relatedEntity
        set(value) {
            _relatedEntity = value
            _relatedId = value?.primaryKeyValue
        }

}
