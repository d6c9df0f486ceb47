/*
 * Turns a JSONObject into a Bundle key by key, recursing into nested objects. Arrays go through
 * putArray, which picks one typed Bundle array for the whole list.
 */
package com.solverex.utils

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts JSON into a Bundle: nested objects become Bundles, arrays become typed arrays.
 */
object BundleJSONConverter {
    @JvmStatic
    fun convertToBundle(json: JSONObject): Bundle {
        val bundle = Bundle()
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                // A JSON null keeps its key, stored as a null String.
                JSONObject.NULL -> bundle.putString(key, null)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Number -> bundle.putDouble(key, value.toDouble())
                is JSONObject -> bundle.putBundle(key, convertToBundle(value))
                is JSONArray -> putArray(bundle, key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    /** Arrays of one kind keep their type; mixed arrays become strings. */
    private fun putArray(bundle: Bundle, key: String, array: JSONArray) {
        // All elements are read first so that every all() check below sees the full list.
        val values = (0 until array.length()).map { array.get(it) }
        when {
            // An empty array has no element type, so it is stored as an empty String array.
            values.isEmpty() -> bundle.putStringArray(key, arrayOf())
            values.all { it is Boolean } -> bundle.putBooleanArray(key, values.map { it as Boolean }.toBooleanArray())
            // Int is tested before Number: [1, 2] stays an IntArray, while [1, 2.5] or [1,
            // 3000000000] becomes a DoubleArray.
            values.all { it is Int } -> bundle.putIntArray(key, values.map { it as Int }.toIntArray())
            values.all { it is Number } -> bundle.putDoubleArray(key, values.map { (it as Number).toDouble() }.toDoubleArray())
            // Each object becomes a Bundle, which is Parcelable. Any other mix, such as [1, "a"]
            // or nested arrays, falls to strings, and JSON nulls become null entries.
            values.all { it is JSONObject } -> bundle.putParcelableArray(key, values.map { convertToBundle(it as JSONObject) }.toTypedArray())
            else -> bundle.putStringArray(key, values.map { if (it == JSONObject.NULL) null else it.toString() }.toTypedArray())
        }
    }
}
