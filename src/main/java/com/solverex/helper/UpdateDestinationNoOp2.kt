package com.solverex.helper

/**
 * Same as UpdateDestinationNoOp1; it also discards the success flag.
 */
internal object UpdateDestinationNoOp2 : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") isSuccess: Boolean) {
        // no-op
    }
}
