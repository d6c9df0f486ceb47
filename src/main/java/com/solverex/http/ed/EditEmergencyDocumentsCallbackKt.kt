@file:JvmName("EditEmergencyDocumentsCallbackKt")

package com.solverex.http.ed

// Destructuring support for lists beyond the standard component5.
operator fun <E> List<E>.component6(): E = get(5)

operator fun <E> List<E>.component7(): E = get(6)

operator fun <E> List<E>.component8(): E = get(7)
