// Part of the stand-in for the platform core shell (see README.md): the dxsp language (lexer, parser, checker).
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.ScriptElementMeta.Kind
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptParamValue
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.ValueType

/** The type of an expression that has an error already reported; it reports nothing more. */
internal object BadType : ValueType {
    override val typeName: String get() = "?"
}

/** A checked expression of a script body, instantiated per call site by [node]. */
internal sealed class Expr(val type: ValueType, val region: SourceCodeRegion) {
    open val isConst: Boolean get() = false
}

internal class ConstExpr(val value: Any?, type: ValueType, region: SourceCodeRegion) : Expr(type, region) {
    override val isConst get() = true
}

internal class ParamExpr(val index: Int, type: ValueType, region: SourceCodeRegion, override val isConst: Boolean) :
    Expr(type, region)

internal class OpExpr(val op: String, type: ValueType, region: SourceCodeRegion, val args: List<Expr>) : Expr(type, region) {
    override val isConst get() = args.all { it.isConst }
}

internal class HistExpr(val x: Expr, val k: Expr, region: SourceCodeRegion) : Expr(x.type, region) {
    override val isConst get() = x.isConst
}

internal class FieldExpr(val x: Expr, val index: Int, type: ValueType, region: SourceCodeRegion) : Expr(type, region) {
    override val isConst get() = x.isConst
}

internal class RecExpr(val fields: List<Expr>, type: CoreRecType, region: SourceCodeRegion) : Expr(type, region) {
    override val isConst get() = fields.all { it.isConst }
}

internal class CallExpr(val def: ScriptDef, val args: List<Expr>, region: SourceCodeRegion) : Expr(def.resultType, region)

internal class DxspDef(source: SourceCode, type: CoreFunType, docString: String?, defaults: List<CoreValue?>, val body: Expr) :
    ScriptDef(source.moduleName, source.simpleName, type, Registry.DXSP, docString, defaults) {
    override fun instantiate(process: CoreProcess, args: List<Node>) = body.node(process, args)
}

internal const val OFFSET_ERROR = "history offset must be a constant non-negative whole number"

/** The value of operator [op] on the values [v] of its operands. */
internal fun applyOp(op: String, v: List<Any?>): Any? {
    fun d(i: Int) = v[i] as Double
    fun b(i: Int) = v[i] as Boolean
    fun same() = if (v[0] is Double && v[1] is Double) d(0).toDouble() == d(1).toDouble() else v[0] == v[1]
    return when (op) {
        "+" -> d(0) + d(1)
        "-" -> if (v.size == 1) -d(0) else d(0) - d(1)
        "*" -> d(0) * d(1)
        "/" -> d(0) / d(1)
        "<" -> d(0) < d(1)
        "<=" -> d(0) <= d(1)
        ">" -> d(0) > d(1)
        ">=" -> d(0) >= d(1)
        "==" -> same()
        "!=" -> !same()
        "&&" -> b(0) && b(1)
        "||" -> b(0) || b(1)
        "!" -> !b(0)
        else -> if (b(0)) v[1] else v[2]
    }
}

/** A history offset, or null when [value] is not a non-negative whole number. */
internal fun offsetOf(value: Any?): Int? = (value as? Double)?.takeIf { it >= 0 && it % 1 == 0.0 }?.toInt()

/** Why a value of [type] can't be given to [param], or null when it can. */
internal fun argError(param: CoreParam, type: ValueType, isConst: Boolean): String? = when {
    param.type != type && !param.type.isAny -> "type mismatch for parameter ${param.label}: expected ${param.type}, found $type"
    param.isConst && !isConst -> "parameter ${param.label} needs a constant"
    else -> null
}

/** [e] as a top-level parameter value: a constant, or a domain series with constant arguments; else null. */
internal fun paramValue(e: Expr): CoreValue? = when {
    e is ConstExpr -> e.value?.let { CoreValue(e.type, it) }
    e is CallExpr && e.def is CoreTemplate && e.args.all { it is ConstExpr } ->
        CoreValue(e.type, e.def.bind(e.args.map { CoreValue(it.type, (it as ConstExpr).value!!) }))
    else -> null
}

internal class DxspCompiler(
    private val registry: Registry,
    private val sourceCodeId: String,
    private val text: String,
    private val errors: MutableList<ScriptError>
) {
    private class Token(val text: String, val kind: Char, val line: Int, val char: Int, val endChar: Int)

    private val tokens = mutableListOf<Token>()
    private var pos = 0
    private var docString: String? = null
    private var params = listOf<CoreParam>()

    /** The script of [source], or null when it has errors (added to the error list). */
    fun script(source: SourceCode): DxspDef? = checked {
        expect("(")
        val params = mutableListOf<CoreParam>()
        val defaults = mutableListOf<CoreValue?>()
        if (accept(")") == null) {
            do param(params, defaults) while (accept(",") != null)
            expect(")")
        }
        val kind = FunKind.entries.firstOrNull { accept(it.arrow) != null } ?: expected("an arrow")
        this.params = params
        val body = accept("{")?.let { record(it) } ?: expr()
        end()
        DxspDef(source, CoreFunType(kind, params, body.type), docString, defaults, body)
    }

    /** A standalone expression, or null when it has errors. */
    fun value(): Expr? = checked { expr().also { end() } }

    private fun <T> checked(parse: () -> T): T? {
        val before = errors.size
        return try {
            lex()
            parse().takeIf { errors.size == before }
        } catch (e: ScriptException) {
            errors += e.errors
            null
        }
    }

    private fun lex() {
        var i = 0
        var line = 0
        var lineStart = 0
        val doc = mutableListOf<String>()
        fun add(kind: Char, start: Int, end: Int, value: String = text.substring(start, end)) {
            tokens += Token(value, kind, line, start - lineStart, end - 1 - lineStart)
        }
        fun fail(message: String): Nothing =
            throw ScriptException.of(SourceCodeRegion.withBounds(sourceCodeId, line, i - lineStart, line, i - lineStart), message)
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\n' -> { line++; lineStart = ++i }
                c.isWhitespace() -> i++
                text.startsWith("//", i) -> {
                    val end = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    if (tokens.isEmpty()) doc += text.substring(i + 2, end).trim()
                    i = end
                }
                c.isDigit() -> NUMBER.matchAt(text, i)!!.value.let { add('0', i, i + it.length); i += it.length }
                c.isLetter() || c == '_' -> {
                    val start = i
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    add('a', start, i)
                }
                c == '"' -> {
                    val end = text.indexOf('"', i + 1)
                    if (end < 0 || text.substring(i, end).contains('\n')) fail("unterminated string")
                    add('"', i, end + 1, text.substring(i + 1, end))
                    i = end + 1
                }
                else -> {
                    val op = OPERATORS.firstOrNull { text.startsWith(it, i) } ?: fail("unexpected character '$c'")
                    add('p', i, i + op.length)
                    i += op.length
                }
            }
        }
        tokens += Token("", 'e', line, i - lineStart, i - lineStart)
        docString = doc.joinToString("\n").ifEmpty { null }
    }

    private val tok get() = tokens[pos]

    private fun region(t: Token) = SourceCodeRegion.withBounds(sourceCodeId, t.line, t.char, t.line, t.endChar)

    private fun describe(t: Token) = if (t.kind == 'e') "end of input" else "'${t.text}'"

    private fun unexpected(): Nothing = throw ScriptException.of(region(tok), "unexpected ${describe(tok)}")

    private fun expected(what: String): Nothing =
        throw ScriptException.of(region(tok), "expected $what, found ${describe(tok)}")

    private fun error(region: SourceCodeRegion, message: String): Expr {
        errors += ScriptError.of(region, message)
        return bad(region)
    }

    private fun bad(region: SourceCodeRegion) = ConstExpr(null, BadType, region)

    private fun accept(text: String): Token? = if (tok.kind == 'p' || tok.kind == 'a') tok.takeIf { it.text == text }?.also { pos++ } else null

    private fun expect(text: String): Token = accept(text) ?: expected("'$text'")

    private fun end() {
        if (tok.kind != 'e') unexpected()
    }

    private fun name(): Token = if (tok.kind == 'a') tokens[pos++] else expected("a name")

    private fun qname(): Pair<String, SourceCodeRegion> {
        val first = name()
        var name = first.text
        while (tok.text == "." && tok.kind == 'p' && tokens[pos + 1].kind == 'a') {
            pos++
            name += "." + name().text
        }
        return name to region(first).merge(region(tokens[pos - 1]))
    }

    private fun param(params: MutableList<CoreParam>, defaults: MutableList<CoreValue?>) {
        val isConst = accept("const") != null
        val name = name().text
        expect(":")
        val (typeName, typeRegion) = qname()
        val type = registry.typeNamed(typeName) ?: BadType.also { error(typeRegion, "unknown type: $typeName") }
        val param = CoreParam(params.size, type, isConst, false, name)
        var default: CoreValue? = null
        if (accept("=") != null) {
            val e = expr()
            default = paramValue(e)
            val problem = if (default == null) "parameter $name must be a constant or a domain series"
                else argError(param, default.type, default.kind == ScriptParamValue.Kind.CONST)
            if (e.type != BadType && type != BadType && problem != null) error(e.region, problem)
        }
        params += param.copy(isOptional = default != null)
        defaults += default
    }

    private fun record(open: Token): Expr {
        val names = mutableListOf<String>()
        val fields = mutableListOf<Expr>()
        do {
            names += name().text
            expect(":")
            fields += expr()
        } while (accept(",") != null)
        val region = region(open).merge(region(expect("}")))
        if (fields.any { it.type == BadType }) return bad(region)
        return RecExpr(fields, CoreRecType(fields.mapIndexed { i, e -> CoreField(i, e.type, e.isConst, names[i]) }), region)
    }

    private fun expr(): Expr {
        val c = or()
        if (accept("?") == null) return c
        val a = expr()
        expect(":")
        val b = expr()
        return op("?:", c.region.merge(b.region), c, a, b)
    }

    private fun or() = binary(::and, "||")

    private fun and() = binary(::cmp, "&&")

    private fun cmp() = binary(::sum, "==", "!=", "<=", ">=", "<", ">", repeat = false)

    private fun sum() = binary(::prod, "+", "-")

    private fun prod() = binary(::unary, "*", "/")

    private fun binary(next: () -> Expr, vararg ops: String, repeat: Boolean = true): Expr {
        var a = next()
        do {
            val op = ops.firstOrNull { accept(it) != null } ?: return a
            val b = next()
            a = op(op, a.region.merge(b.region), a, b)
        } while (repeat)
        return a
    }

    private fun unary(): Expr {
        val t = accept("-") ?: accept("!") ?: return post()
        val x = unary()
        return op(t.text, region(t).merge(x.region), x)
    }

    private fun op(op: String, region: SourceCodeRegion, vararg args: Expr): Expr {
        if (args.any { it.type == BadType }) return bad(region)
        val t = args.map { it.type }
        val type = when (op) {
            "+", "-", "*", "/" -> PrimType.NUM.takeIf { t.all { it.isNum } }
            "<", "<=", ">", ">=" -> PrimType.BOOL.takeIf { t.all { it.isNum } }
            "==", "!=" -> PrimType.BOOL.takeIf { t[0] == t[1] || t[0].isAny || t[1].isAny }
            "?:" -> t[1].takeIf { t[0].isBool && t[1] == t[2] }
            else -> PrimType.BOOL.takeIf { t.all { it.isBool } }
        } ?: return error(region, "cannot apply '$op' to ${t.joinToString(", ")}")
        return if (args.all { it is ConstExpr }) ConstExpr(applyOp(op, args.map { (it as ConstExpr).value }), type, region)
        else OpExpr(op, type, region, args.toList())
    }

    private fun post(): Expr {
        var x = primary()
        while (true) {
            x = if (accept("[") != null) {
                val k = expr()
                val region = x.region.merge(region(expect("]")))
                when {
                    x.type == BadType || k.type == BadType -> bad(region)
                    !k.type.isNum || !k.isConst || k is ConstExpr && offsetOf(k.value) == null -> error(k.region, OFFSET_ERROR)
                    else -> HistExpr(x, k, region)
                }
            } else if (accept(".") != null) {
                val name = name()
                val field = (x.type as? RecType)?.getField(name.text)
                when {
                    x.type == BadType -> bad(x.region)
                    field == null -> error(region(name), "unknown field: ${name.text}")
                    else -> FieldExpr(x, field.index, field.type, x.region.merge(region(name)))
                }
            } else return x
        }
    }

    private fun primary(): Expr {
        val t = tok
        return when {
            t.kind == '0' -> ConstExpr(t.text.toDouble(), PrimType.NUM, region(tokens[pos++]))
            t.kind == '"' -> ConstExpr(t.text, PrimType.STR, region(tokens[pos++]))
            t.text == "true" || t.text == "false" -> ConstExpr(t.text.toBoolean(), PrimType.BOOL, region(tokens[pos++]))
            t.kind == 'a' -> reference()
            accept("(") != null -> expr().also { expect(")") }
            else -> unexpected()
        }
    }

    private fun reference(): Expr {
        val (name, nameRegion) = qname()
        val args = mutableListOf<Expr>()
        val called = accept("(") != null
        if (called && accept(")") == null) {
            do args += expr() while (accept(",") != null)
            expect(")")
        }
        val region = nameRegion.merge(region(tokens[pos - 1]))
        val param = params.firstOrNull { it.name == name }
        val target = if (param != null) ParamExpr(param.index, param.type, nameRegion, param.isConst) else lookup(name, region)
        return when {
            target is ScriptDef -> call(target, args, region)
            target == BadType -> bad(region)
            target == null -> error(nameRegion, "unknown name: $name")
            called -> error(nameRegion, "not a function: $name")
            target is CoreValue -> ConstExpr(target.value, target.type, nameRegion)
            else -> target as Expr
        }
    }

    /** A const value, a script (BadType when it has errors) or an enum constant named [name]; else null. */
    private fun lookup(name: String, region: SourceCodeRegion): Any? {
        val element = registry.elements[name]?.takeIf { it.kind != Kind.TYPE }
            ?: registry.prelude[name]?.let { registry.elements[it] }?.takeIf { it.kind != Kind.TYPE }
        if (element != null) {
            return if (element.kind == Kind.SCRIPT) registry.def(element, errors, region) ?: BadType else element.value
        }
        val type = registry.typeNamed(moduleOf(name)) as? EnumType
        return type?.getEnumValueOrNull(simpleOf(name))?.let { CoreValue(type, it) }
    }

    private fun call(def: ScriptDef, args: List<Expr>, region: SourceCodeRegion): Expr {
        val params = def.type.params
        if (args.size > params.size || (args.size until params.size).any { def.defaults[it] == null }) {
            return error(region, "wrong number of arguments for ${def.fullName}")
        }
        if (args.any { it.type == BadType }) return bad(region)
        val problems = args.mapIndexedNotNull { i, a -> argError(params[i], a.type, a.isConst)?.let { ScriptError.of(a.region, it) } }
        errors += problems
        return if (problems.isEmpty()) CallExpr(def, args, region) else bad(region)
    }

    private companion object {
        val NUMBER = Regex("\\d+(\\.\\d+)?")
        val OPERATORS = listOf("~>", "->", "=>", "==", "!=", "<=", ">=", "&&", "||",
            "(", ")", "{", "}", "[", "]", ",", ":", ".", "?", "+", "-", "*", "/", "!", "<", ">", "=")
    }
}
