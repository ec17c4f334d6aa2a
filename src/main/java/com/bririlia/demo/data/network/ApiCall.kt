package com.bririlia.demo.data.network

/**
 * Ejecuta [block] y envuelve su resultado: `Success` con el valor, o
 * `Failure` con el [ApiError] que corresponde al error lanzado.
 */
inline fun <T> apiCall(block: () -> T): ApiResult<T> = try {
    ApiResult.Success(block())
} catch (e: Throwable) {
    // A cancellation rethrown by ApiError.from escapes here instead of becoming a Failure.
    ApiResult.Failure(ApiError.from(e))
}
