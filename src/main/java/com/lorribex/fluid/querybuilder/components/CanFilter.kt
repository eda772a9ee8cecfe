/*
 * Defines the fluent filter API and the expression tree behind it. Every Expression renders to a
 * SqlFragment. SqlExpression holds a raw SQL piece with its parameters. CompositeExpression
 * collects parts in order and joins them with AND or OR inside parentheses, merging their
 * parameter maps. Because CompositeExpression implements CanFilter itself, groups nest by passing
 * one composite to another's where(expr).
 */
package com.lorribex.fluid.querybuilder.components

import com.lorribex.fluid.querybuilder.SqlFragment
import com.lorribex.fluid.querybuilder.Util

/**
 * T is the type each call returns, which lets a chain continue on the owning builder.
 */
interface CanFilter<T> {
    fun where(sql: String): T
    fun where(column: String, value: String): T
    fun where(sql: String, vararg params: Pair<String, String>): T
    fun where(sql: String, params: Map<String, String>?): T
    fun where(expr: Expression): T
    fun whereNull(column: String): T
    fun whereNotNull(column: String): T
    fun whereIn(column: String, values: Iterable<String>): T

    interface Expression {
        fun toSqlFragment(): SqlFragment
    }

    /**
     * The SQL is used verbatim; params may be null, meaning the piece binds nothing.
     */
    class SqlExpression(val sql: String, val params: Map<String, String>? = null) : Expression {
        override fun toSqlFragment(): SqlFragment {
            return SqlFragment(sql, params)
        }
    }

    class CompositeExpression(val type: ExpressionType) : Expression, CanFilter<CompositeExpression> {

        /**
         * Each string becomes a part with no parameters.
         */
        constructor(type: ExpressionType, vararg sql: String) : this(type) {
            sql.forEach {
                this.where(SqlExpression(it))
            }
        }

        /**
         * Strings given without a type are combined with AND.
         */
        constructor(vararg sql: String) : this(ExpressionType.AND, *sql)

        constructor(type: ExpressionType, expr: Expression) : this(type) {
            this.where(expr)
        }

        /**
         * Expressions given without a type are combined with AND.
         */
        constructor(vararg expr: Expression) : this(ExpressionType.AND) {
            expr.forEach {
                this.where(it)
            }
        }

        enum class ExpressionType {
            AND,
            OR,
        }

        companion object {
            fun or(): CompositeExpression {
                return CompositeExpression(ExpressionType.OR)
            }

            fun and(): CompositeExpression {
                return CompositeExpression(ExpressionType.AND)
            }
        }

        /**
         * Parts render in the order they were added.
         */
        private val parts: ArrayList<Expression> = ArrayList()

        /**
         * Owners check this to leave out WHERE or HAVING entirely.
         */
        fun isEmpty(): Boolean {
            return this.parts.isEmpty()
        }

        override fun where(sql: String): CompositeExpression {
            parts.add(SqlExpression(sql))
            return this
        }

        /**
         * The column is inserted as text, while the value is bound to a fresh generated
         * placeholder.
         */
        override fun where(column: String, value: String): CompositeExpression {
            val placeholder = Util.generatePlaceholder()
            parts.add(SqlExpression("$column = :$placeholder", hashMapOf(placeholder to value)))
            return this
        }

        /**
         * Here the caller names the placeholders used inside sql.
         */
        override fun where(sql: String, vararg params: Pair<String, String>): CompositeExpression {
            parts.add(SqlExpression(sql, hashMapOf(*params)))
            return this
        }

        override fun where(sql: String, params: Map<String, String>?): CompositeExpression {
            parts.add(SqlExpression(sql, params))
            return this
        }

        override fun where(expr: Expression): CompositeExpression {
            parts.add(expr)
            return this
        }

        override fun whereNull(column: String): CompositeExpression {
            parts.add(SqlExpression("$column IS NULL"))
            return this
        }

        override fun whereNotNull(column: String): CompositeExpression {
            parts.add(SqlExpression("$column IS NOT NULL"))
            return this
        }

        /**
         * Example: whereIn("id", listOf("5", "05", "abc")) renders "id IN (5, :__ph__0, :__ph__1)"
         * with "05" and "abc" bound as parameters.
         */
        override fun whereIn(column: String, values: Iterable<String>): CompositeExpression {
            val newValues = mutableListOf<String>()
            val placeholders = hashMapOf<String, String>()
            // Values written in canonical integer form are inlined, everything else is bound as a parameter
            values.forEach {
                try {
                    // The round trip rejects forms such as "05" or "+5", since their toString
                    // differs; "-3" stays inline.
                    if (it.toLong().toString() != it) throw NumberFormatException()
                    newValues.add(it)
                } catch (ex: NumberFormatException) {
                    val name = Util.generatePlaceholder()
                    newValues.add(":$name")
                    placeholders[name] = it
                }
            }
            parts.add(SqlExpression("$column IN (${newValues.joinToString(", ")})", placeholders))
            return this
        }

        /**
         * An empty composite would render "()", which is why owners check isEmpty before calling
         * this.
         */
        override fun toSqlFragment(): SqlFragment {
            val op = when (this.type) {
                ExpressionType.AND -> " AND "
                ExpressionType.OR -> " OR "
            }
            val params = hashMapOf<String, String?>()
            val sql = mutableListOf<String>()
            // Parameter maps merge in part order, so a later part wins on a shared key.
            parts.forEach {
                val fragment = it.toSqlFragment()
                fragment.parameters?.forEach { p ->
                    params[p.key] = p.value
                }
                sql.add(fragment.sql)
            }
            // Example: and().where("a = 1").where(or().whereNull("b").whereNotNull("c")) gives "(a
            // = 1 AND (b IS NULL OR c IS NOT NULL))".
            return SqlFragment("(${sql.joinToString(op)})", params)
        }
    }
}

/**
 * Top-level shortcuts let callers write where(or().where(...)) without naming the nested class.
 */
fun and(): CanFilter.CompositeExpression {
    return CanFilter.CompositeExpression.and()
}

fun or(): CanFilter.CompositeExpression {
    return CanFilter.CompositeExpression.or()
}
