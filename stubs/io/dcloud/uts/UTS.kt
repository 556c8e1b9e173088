// Stand-in for the uni-app UTS runtime (io.dcloud.uts): the JavaScript-like types, JSON, console, Math, number
// operators and timers that compiled UTS code calls.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A UTS object type: properties readable and writable by name. */
open class UTSObject {
    operator fun get(key: String): Any? = javaClass.methods.firstOrNull { it.name == "get" + key.cap() && it.parameterCount == 0 }?.invoke(this)
    operator fun set(key: String, value: Any?) {
        javaClass.methods.firstOrNull { it.name == "set" + key.cap() && it.parameterCount == 1 }?.invoke(this, value)
    }
}

private fun String.cap() = replaceFirstChar { it.uppercaseChar() }

/** A plain JSON object (what JSON.parse gives for `{...}`). */
open class UTSJSONObject {
    internal val fields = LinkedHashMap<String, Any?>()
    companion object {
        @JvmStatic fun keys(obj: UTSJSONObject): UTSArray<String> = UTSArray(obj.fields.keys)
    }
}

open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(c: Collection<E>) : super(c)
    val length: Number get() = size
    fun push(e: E): Number { add(e); return size }
    fun filter(f: (E, Number) -> Boolean): UTSArray<E> = UTSArray<E>().also { r -> forEachIndexed { i, e -> if (f(e, i)) r.add(e) } }
    fun includes(e: E): Boolean = contains(e)
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

/** JavaScript Map: number keys are equal when their values are (1 and 1.0 are one key). */
class Map<K, V> {
    private val m = LinkedHashMap<Any?, V>()
    private fun k(key: Any?) = if (key is Number) key.toDouble() else key
    fun set(key: K, value: V): Map<K, V> { m[k(key)] = value; return this }
    fun get(key: K): V? = m[k(key)]
}

object JSON {
    fun stringify(v: Any?): String = toJson(v).let { if (it is String) JSONObject.quote(it) else it.toString() }.replace("\\/", "/")
    fun parse(s: String): Any? = fromJson(JSONTokener(s).nextValue())

    private fun toJson(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is UTSJSONObject -> JSONObject().also { o -> v.fields.forEach { (k, x) -> o.put(k, toJson(x)) } }
        is UTSObject -> JSONObject().also { o ->
            v.javaClass.methods.filter { it.name.length > 3 && it.name.startsWith("get") && it.parameterCount == 0 && it.declaringClass != Any::class.java }
                .forEach { m -> m.invoke(v).let { x -> if (x !is Function<*> && x !is UTSCallback) o.put(m.name[3].lowercase() + m.name.substring(4), toJson(x)) } }
        }
        is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(toJson(it)) } }
        else -> v
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        is JSONObject -> UTSJSONObject().also { o -> v.keys().forEach { o.fields[it] = fromJson(v.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until v.length()) a.add(fromJson(v.get(i))) }
        JSONObject.NULL -> null
        else -> v
    }
}

object console {
    fun log(vararg a: Any?) = println(a.joinToString(" "))
    fun error(vararg a: Any?) = System.err.println(a.joinToString(" "))
}

object Math {
    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
    fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())
    fun max(a: Number, b: Number): Number = kotlin.math.max(a.toDouble(), b.toDouble())
}

// JavaScript number arithmetic: every number is a double.
operator fun Number.plus(o: Number): Number = toDouble() + o.toDouble()
operator fun Number.minus(o: Number): Number = toDouble() - o.toDouble()
operator fun Number.times(o: Number): Number = toDouble() * o.toDouble()
operator fun Number.div(o: Number): Number = toDouble() / o.toDouble()
operator fun Number.rem(o: Number): Number = toDouble() % o.toDouble()
operator fun Number.compareTo(o: Number): Int = toDouble().compareTo(o.toDouble())
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

// Timers run on the main looper; each has its own Handler so that clearing one removes just it.
private val timers = HashMap<Int, Handler>()
private var timerSeq = 0

private fun timer(cb: () -> Unit, ms: Number, repeat: Boolean): Number {
    val id = ++timerSeq
    val h = Handler(Looper.getMainLooper())
    timers[id] = h
    h.postDelayed(object : Runnable {
        override fun run() { if (repeat) h.postDelayed(this, ms.toLong()) else timers.remove(id); cb() }
    }, ms.toLong())
    return id
}

fun setTimeout(cb: () -> Unit, ms: Number): Number = timer(cb, ms, false)
fun setInterval(cb: () -> Unit, ms: Number): Number = timer(cb, ms, true)
fun clearInterval(id: Number) { timers.remove(id.toInt())?.removeCallbacksAndMessages(null) }

/** A promise; `then` callbacks run once it is resolved. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var done = false
    private var value: T? = null
    private val thens = ArrayList<(T) -> Unit>()
    init {
        // The reject passed to the executor is empty, so a rejection is dropped and the promise
        // stays pending, unlike a JavaScript promise, which settles as rejected; an exception
        // thrown by the executor also escapes the constructor instead of rejecting.
        executor({ v -> if (!done) { done = true; value = v; thens.forEach { it(v) } } }, { })
    }
    /**
     * cb runs at once if already resolved, else inside resolve on its thread, and this same
     * promise is returned rather than a new one holding cb's result, unlike JavaScript, where
     * callbacks run later and then chains.
     */
    @Suppress("UNCHECKED_CAST")
    fun then(cb: (T) -> Unit): UTSPromise<T> { if (done) cb(value as T) else thens.add(cb); return this }
}

/** A function handed over by the page. */
fun interface UTSCallback { fun invoke(vararg args: Any?): Any? }

annotation class JsonNotNull
