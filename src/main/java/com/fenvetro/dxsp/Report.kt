/*
 * Holds the outcome of an operation that may fail: a value, errors, or both. The private
 * constructor and the factories keep one rule: a report with no value always has at least one
 * error. valueOrThrow depends on that rule, and map passes errors along so they are never lost.
 */
package com.fenvetro.dxsp

/**
 * This class result of operations that is likely to produce [ScriptError] on error condition.
 */
class Report<Value : Any> private constructor(
    private val _value: Value?,
    val errors: List<ScriptError>
) {

    fun hasErrors() = errors.isNotEmpty()

    @Deprecated("Replaced by explicit getValueOrThrow",
        ReplaceWith("this.getValueOrThrow()"),
        DeprecationLevel.ERROR)
    val value: Value get() = valueOrThrow

    /**
     * This throws whenever any error is present, even if a value also exists.
     */
    val valueOrThrow: Value get() = (if (_value == null || errors.isNotEmpty()) throw ScriptException.of(errors) else _value)

    val valueOrNull: Value? get() = _value

    /**
     * A report without a value skips transform. Otherwise both error lists are joined, so one
     * error here and two from transform give three.
     */
    fun <R : Any> map(transform: (Value) -> Report<out R>): Report<R> =
        if (_value == null) Report(null, errors)
        else transform(_value).let { Report(it.valueOrNull, errors + it.errors) }

    companion object {
        @JvmStatic
        fun <V : Any> of(value: V?, errors: Collection<ScriptError>): Report<V> =
            if (value == null) ofErrors(errors) else Report(value, errors.toList())

        @JvmStatic
        fun <V : Any> ofValue(value: V) = Report(value, emptyList())

        @JvmStatic
        fun <V : Any> ofErrors(errors: Collection<ScriptError>): Report<V> {
            // Reports without a value must carry an error, so that ScriptException.of in
            // valueOrThrow never gets an empty list.
            require(errors.isNotEmpty()) { "at least one error must be present" }
            return Report(null, errors.toList())
        }
    }

    override fun toString() = "Report(value=$_value, errors=$errors)"
}
