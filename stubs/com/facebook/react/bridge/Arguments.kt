// Stand-in for React Native's ReadableMap/WritableMap, ReadableArray/WritableArray and Arguments:
// HashMap/ArrayList backed like RN's JavaOnlyMap/JavaOnlyArray; numbers are kept as Double.
package com.facebook.react.bridge

import android.os.Bundle

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getInt(name: String): Int
    fun getBoolean(name: String): Boolean
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
    fun toHashMap(): HashMap<String, Any?>
}

/**
 * This stub has only four put methods; React Native's WritableMap also has putNull, putMap and
 * putArray, among others.
 */
interface WritableMap : ReadableMap {
    fun putString(k: String, v: String?)
    fun putInt(k: String, v: Int)
    fun putDouble(k: String, v: Double)
    fun putBoolean(k: String, v: Boolean)
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
}

private class JavaOnlyMap : WritableMap {
    val map = HashMap<String, Any?>()
    override fun hasKey(name: String) = map.containsKey(name)
    override fun getString(name: String) = map[name] as String?
    override fun getInt(name: String) = (map[name] as Number).toInt()
    override fun getBoolean(name: String) = map[name] as Boolean
    override fun getMap(name: String) = map[name] as ReadableMap?
    override fun getArray(name: String) = map[name] as ReadableArray?
    override fun toHashMap() = HashMap(map.mapValues { Arguments.unwrap(it.value) })
    override fun putString(k: String, v: String?) { map[k] = v }
    override fun putInt(k: String, v: Int) { map[k] = v.toDouble() }
    override fun putDouble(k: String, v: Double) { map[k] = v }
    override fun putBoolean(k: String, v: Boolean) { map[k] = v }
    override fun toString() = toHashMap().toString()
}

private class JavaOnlyArray : WritableArray {
    val list = ArrayList<Any?>()
    override fun size() = list.size
    override fun getMap(index: Int) = list[index] as ReadableMap?
    override fun toArrayList() = ArrayList(list.map { Arguments.unwrap(it) })
    override fun pushString(value: String?) { list.add(value) }
    override fun toString() = toArrayList().toString()
}

object Arguments {
    /**
     * Returns a plain HashMap-backed map here, whereas React Native's createMap gives a
     * WritableNativeMap backed by native code.
     */
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()

    /** Used by the host to pass JS values (nested Map/List/arrays) to modules. */
    @JvmStatic fun makeNativeMap(values: Map<String, Any?>?): WritableMap =
        JavaOnlyMap().apply { values?.forEach { (k, v) -> map[k] = wrap(v) } }

    @JvmStatic fun makeNativeArray(values: List<Any?>?): WritableArray =
        JavaOnlyArray().apply { values?.forEach { list.add(wrap(it)) } }

    @Suppress("DEPRECATION")
    @JvmStatic fun fromBundle(bundle: Bundle?): WritableMap =
        makeNativeMap(bundle?.keySet()?.associateWith { bundle.get(it) })

    private fun wrap(v: Any?): Any? = when {
        v is Bundle -> fromBundle(v)
        v is Map<*, *> -> makeNativeMap(v.entries.associate { it.key.toString() to it.value })
        v is List<*> -> makeNativeArray(v)
        v != null && v.javaClass.isArray ->
            makeNativeArray((0 until java.lang.reflect.Array.getLength(v)).map { java.lang.reflect.Array.get(v, it) })
        v is Number -> v.toDouble()
        else -> v
    }

    internal fun unwrap(v: Any?): Any? = when (v) {
        is ReadableMap -> v.toHashMap()
        is ReadableArray -> v.toArrayList()
        else -> v
    }
}
