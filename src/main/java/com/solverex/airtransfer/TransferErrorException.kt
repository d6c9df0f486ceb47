/*
 * Carries the failing HTTP status code; the sender uses 500 for I/O failures.
 */
package com.solverex.airtransfer

class TransferErrorException(val code: Int) : Exception()
