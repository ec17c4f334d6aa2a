/*
 * Models a call's outcome as either a typed value or an ApiError.
 */
package com.bririlia.demo.data.network

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failure(val error: ApiError) : ApiResult<Nothing>
}
