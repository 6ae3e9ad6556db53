package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import java.util.ServiceLoader

/**
 * Provides access to DXSP Scripts.
 */
public interface Shell {
    /**
     * Parses, optimizes and generates source code for a script.
     * If there are errors in the source code a [Report]
     * with collected [ScriptError] messages is returned.
     */
    public fun createScript(source: SourceCode): Report<Script>

    /**
     * Tries to find the module by its name and creates a script from it.
     * If the module is not found or there are errors in the source code, a [Report]
     * with the information about the failure is returned.
     */
    public fun loadScript(name: String): Report<Script>

    /**
     * Creates a script from the source and a process to evaluate it.
     * If there are errors in the source a [Report] with collected [ScriptError] messages is returned.
     */
    public fun createProcess(source: SourceCode): Report<Process> =
        createScript(source).map { it.createProcess() }

    /**
     * Tries to find the module by its name, creates a script from it
     * and a process to evaluate it.
     * If the module is not found or there are errors in the source code, a [Report]
     * with the information about the failure is returned.
     */
    public fun loadProcess(name: String): Report<Process> =
        loadScript(name).map { it.createProcess() }

    /**
     * Creates a [Shell.Builder] for a new [Shell] constructed on top of this [Shell].
     * Note: you can add more sources to the builder.
     */
    public fun forkBuilder(): Builder

    /**
     * Parameter values factory.
     */
    public val paramValueFactory: ScriptParamValue.Factory

    /**
     * The shell builder.
     */
    public interface Builder {
        /**
         * Builds a [Shell].
         */
        public fun build(): Report<Shell>

        /**
         * Parameter values factory.
         */
        public val paramValueFactory: ScriptParamValue.Factory

        /**
         * A value type factory, useful when calling [addDomainSeriesTemplate]
         * to create DXSP-visible domain series.
         */
        public val typeFactory: ValueType.Factory

        /**
         * Creates a new [DomainSeriesTemplate.Builder].
         * This builder can be set up and passed to [addDomainSeriesTemplate].
         */
        public fun createDomainSeriesTemplateBuilder(): DomainSeriesTemplate.Builder

        /**
         * Registers [DomainSeriesTemplate], which serves as a data source variable.
         */
        public fun addDomainSeriesTemplate(template: DomainSeriesTemplate): Builder

        /**
         * A shortcut to configure [DomainSeriesTemplate] and call [addDomainSeriesTemplate] in one go.
         */
        public fun addDomainSeriesTemplate(simpleName: String, resultType: ValueType): Builder =
            addDomainSeriesTemplate(createDomainSeriesTemplateBuilder().setSimpleName(simpleName).setResultType(resultType).build())

        /**
         * A shortcut to configure [DomainSeriesTemplate] and call [addDomainSeriesTemplate] in one go.
         */
        public fun addDomainSeriesTemplate(block: DomainSeriesTemplate.Builder.() -> DomainSeriesTemplate): Builder =
            addDomainSeriesTemplate(createDomainSeriesTemplateBuilder().block())

        /**
         * Adds sources to the builder.
         */
        public fun addSources(sources: Collection<SourceCode>): Builder

        /**
         * Adds sources to the builder.
         */
        public fun addSources(vararg sources: SourceCode): Builder =
            addSources(sources.toList())

        /**
         * Sets the builder option.
         *
         * @param name Feature flag
         */
        public fun setOption(name: String): Builder

        /**
         * Sets the builder option with a value.
         *
         * @param name Feature flag key
         * @param value Feature flag value
         */
        public fun setOption(name: String, value: String): Builder

        /**
         * Sets the default builder options.
         * This method is convenient when default behaviour is desired from the new [Shell].
         * Note: you can set other options and add more sources to the builder.
         */
        public fun applyDefaultConfiguration(): Builder

        /**
         * Include to script prelude declarations from the specified module by its the full name.
         */
        public fun addModuleToPrelude(moduleName: String): Builder

        /**
         * Include to script prelude specific declaration from a module by its the full name.
         * This function can be used to link elements from different modules into a separate prelude.
         */
        public fun addElementToPrelude(fullName: String): Builder

        /**
         * Adds an enum type by specifying its [fullName] and [enumClass].
         */
        public fun addEnumType(fullName: String, enumClass: Class<out Enum<*>>): Builder

        /**
         * Adds an enum type by its [enumClass] specifying simple class name as a full name.
         */
        public fun addEnumType(enumClass: Class<out Enum<*>>): Builder =
            addEnumType(enumClass.simpleName, enumClass)

        /**
         * Returns an enum type for an enum class registered during the initialization of this [Shell]
         * or added later explicitly using other methods of the builder.
         */
        public fun getEnumType(enumClass: Class<out Enum<*>>): EnumType

        /**
         * Adds an enum type specifying [fullName] and [enumClass] and returns
         * it for immediate use later on.
         */
        public fun addAndGetEnumType(fullName: String, enumClass: Class<out Enum<*>>): EnumType {
            // Registration must come first, because getEnumType only returns types that are
            // already registered. Swapping the two calls would look up a type that has not been
            // added yet.
            addEnumType(fullName, enumClass)
            return getEnumType(enumClass)
        }

        /**
         * Adds an enum type specifying [enumClass] and returns
         * it for immediate use later on.
         */
        public fun addAndGetEnumType(enumClass: Class<out Enum<*>>): EnumType {
            // The simple class name becomes the full name. Two enums with the same simple name in
            // different packages therefore get the same full name.
            addEnumType(enumClass)
            return getEnumType(enumClass)
        }

        /**
         * Adds a class type specifying [fullName] and [aClass].
         */
        public fun addClassType(fullName: String, aClass: Class<*>): Builder

        /**
         * Adds a class type by specifying its [aClass], using the simple class name as a full name.
         */
        public fun addClassType(aClass: Class<*>): Builder =
            addClassType(aClass.simpleName, aClass)

        /**
         * Returns a class type corresponding to a [aClass] that was previously either registered
         * during this [Shell] initialization or added later explicitly with other methods of the builder.
         */
        public fun getClassType(aClass: Class<*>): ClassType

        /**
         * Adds a class type specifying [fullName] and [aClass] and returns
         * it for immediate use later on.
         */
        public fun addAndGetClassType(fullName: String, aClass: Class<*>): ClassType {
            // Add before get, for the same reason as the enum variant: the lookup only sees
            // classes that are already registered.
            addClassType(fullName, aClass)
            return getClassType(aClass)
        }

        /**
         * Adds a class type specifying [aClass] and returns
         * it for immediate use later on.
         */
        public fun addAndGetClassType(aClass: Class<*>): ClassType {
            // The full name is the simple class name. For example, two classes named Order in
            // different packages both register as "Order".
            addClassType(aClass)
            return getClassType(aClass)
        }

        /**
         * Adds a boolean constant with a full name to a shell.
         */
        public fun addConstValue(fullName: String, value: Boolean): Builder

        /**
         * Adds a numeric constant with a full name to a shell.
         */
        public fun addConstValue(fullName: String, value: Double): Builder

        /**
         * Adds a string constant with a full name to a shell.
         */
        public fun addConstValue(fullName: String, value: String): Builder

        /**
         * Adds an enum constant with a full name to a shell.
         */
        public fun addConstValue(fullName: String, value: Enum<*>): Builder
    }

    /**
     * Returns an enum type for the given [enumClass].
     */
    public fun getEnumType(enumClass: Class<out Enum<*>>): EnumType

    /**
     * Returns a class type for the given [aClass].
     */
    public fun getClassType(aClass: Class<*>): ClassType

    /**
     * The meta-data of all built-in and automatically generating modules and elements.
     */
    public val moduleMeta: List<ScriptModuleMeta>

    /**
     * The service that provides access to core-shell for [Shell].
     */
    public interface Service {
        /**
         * Creates DXSP shell.
         */
        public fun load(): Shell
    }

    /**
     * Checks if the language is available for use.
     */
    public fun isLanguageAvailable(langName: String): Boolean

    /**
     * Each factory below builds a fresh core shell and then a default shell. Calling
     * forkDefaultShell repeatedly therefore repeats the full default build every time. A failed
     * default build never reaches the caller as a Report; it goes through valueOrThrow.
     */
    public companion object {
        /**
         * Returns a platform default [Shell] implementation.
         */
        @JvmStatic
        public fun createDefaultShell(): Shell =
            createCoreShell().forkBuilder().applyDefaultConfiguration().build().valueOrThrow

        /**
         * Returns a [Shell.Builder] for a default [Shell].
         */
        @JvmStatic
        public fun forkDefaultShell(): Builder =
            createDefaultShell().forkBuilder()

        /**
         * Returns a [Shell.Builder] for a default [Shell] with all data sources registered.
         */
        @JvmStatic
        public fun forkDefaultShell(data: String, vararg moreData: String): Builder =
            forkDefaultShell().apply {
                // The first name is a separate parameter, so at least one data source is always
                // required. Every name is registered as a NUM series, in the order given.
                addDomainSeriesTemplate(data, PrimType.NUM)
                // Duplicate names are passed on unchanged, so addDomainSeriesTemplate decides how
                // they are handled.
                moreData.forEach { d -> addDomainSeriesTemplate(d, PrimType.NUM) }
            }

        /**
         * Loads a shell from the first found [Service] implementation.
         */
        @JvmStatic
        public fun createCoreShell(): Shell {
            // ServiceLoader finds implementations listed in META-INF/services under the binary
            // name of [Service], using the thread context class loader. If several are on the
            // class path, only the first one found is used and the rest are ignored. Which one
            // comes first depends on class path order.
            val services = ServiceLoader.load(Service::class.java).iterator()
            // An empty loader fails here with IllegalStateException and this message. Without the
            // check, next() would throw a NoSuchElementException that gives no hint of the cause.
            check(services.hasNext()) { "no platform implementation found" }
            // No shell is cached: every call creates a new loader and asks the provider to load
            // again.
            return services.next().load()
        }
    }
}
