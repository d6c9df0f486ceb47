/*
 * Ignores its result; usable wherever a (Boolean) -> Unit is required but no reaction is wanted.
 */
package com.solverex.helper

internal object UpdateDestinationNoOp : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") isSuccess: Boolean) {
        // no-op
    }
}
