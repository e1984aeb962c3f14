package com.zenberel.tracker.net

/** Outcome of a network call. */
sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    /**
     * Err has type ApiResult<Nothing>, so through the out variance one instance fits a result of
     * any data type.
     */
    data class Err(val code: Int, val message: String) : ApiResult<Nothing>()
}
