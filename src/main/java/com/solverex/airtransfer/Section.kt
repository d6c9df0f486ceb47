/*
 * Holds the base URL of one sending run; each API path is appended to it.
 */
package com.solverex.airtransfer

data class Section(val baseUrl: String)
