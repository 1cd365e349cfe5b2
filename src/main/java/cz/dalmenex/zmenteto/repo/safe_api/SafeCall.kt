/*
 * Runs a suspending API call on a dispatcher, IO by default, and turns its value or any thrown
 * error into a ResultWrapper instead of letting it propagate.
 */
package cz.dalmenex.zmenteto.repo.safe_api

import cz.dalmenex.zmenteto.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

suspend fun <T> safeApiCall(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    apiCall: suspend () -> T
): ResultWrapper<T> {
    return withContext(dispatcher) {
        try {
            ResultWrapper.Success(apiCall.invoke())
        } catch (throwable: Throwable) {
            // HTTP errors are not logged in debug builds
            if(!(throwable is HttpException && BuildConfig.BUILD_TYPE=="debug")){
                Timber.e(throwable)
            }
            // IOException is checked first, so connection failures become NetworkError before any
            // HTTP mapping.
            when (throwable) {
                is IOException -> ResultWrapper.NetworkError
                is HttpException -> {
                    val code = throwable.code()
                    val statusMessage = throwable.message()
                    when (code) {
                        // Both 401 and 403 collapse into Unauthorized, dropping the status code.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            ResultWrapper.Unauthorized
                        }

                        HttpURLConnection.HTTP_FORBIDDEN -> {
                            ResultWrapper.Unauthorized
                        }
                        else -> {
                            // Any other status keeps its code and message, e.g. a 404 yields
                            // HttpError(404, message).
                            ResultWrapper.HttpError(code, statusMessage)
                        }
                    }
                }
                else -> {
                    ResultWrapper.GenericError(throwable.message)
                }
            }
        }
    }
}
