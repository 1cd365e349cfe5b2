/*
 * Models an API call's outcome as a value, an error kind or a loading state, for callers to match
 * exhaustively.
 */
package cz.dalmenex.zmenteto.repo.safe_api

sealed class ResultWrapper<out T> {

    /**
     * A Success holding null still reports false here.
     */
    val succeeded: Boolean
        get() = this is Success<*> && value != null

    data class Success<out T>(val value: T) : ResultWrapper<T>()
    data class GenericError(val errorBody: String? = null) : ResultWrapper<Nothing>()
    data class HttpError(val code: Int? = null, val errorBody: String? = null) :
        ResultWrapper<Nothing>()

    object Unauthorized : ResultWrapper<Nothing>()
    object NetworkError : ResultWrapper<Nothing>()
    object Loading: ResultWrapper<Nothing>()
}
