/*
 * Declares an empty marker type that BelongsTo, HasOne, ManyToOne and OneToMany implement.
 */
package com.lorribex.fluid.relationships

interface Relationship
