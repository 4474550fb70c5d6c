/*
 * Supplies request parameters and headers for box list, form and generic resource GET calls. It
 * also wraps suspending API calls so that failures come back as ResultWrapper values instead of
 * thrown exceptions.
 */
package com.zenrivo.easysquare.cache

import com.zenrivo.easysquare.api.APIConstants
import com.zenrivo.easysquare.api.EasySquareCallBuilder
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException

object NetworkHelper {
    /**
     * boxListCall is built once, so both box list helpers read the same built call. formCall and
     * resourceCall are left unbuilt so each helper can add its own id and type before building.
     */
    private val boxListCall = EasySquareCallBuilder().command(APIConstants.Command.BOXLIST).build()
    private val formCall = EasySquareCallBuilder().command(APIConstants.Command.GET).resourceType(APIConstants.ResourceType.FORM)
    private val resourceCall = EasySquareCallBuilder().command(APIConstants.Command.GET)

    fun getBoxListParameters() = boxListCall.parameters
    fun getBoxListHeaders() = boxListCall.headerFields()
    fun getFormParameters(formId:String) = formCall.resourceId(formId).build().parameters
    fun getFormHeaders(formId:String) = formCall.resourceId(formId).build().headerFields()
    fun getResourceParameters(resourceData: CacheResourceData) = resourceCall.resourceId(resourceData.resourceId).resourceType(resourceData.resourceType).build().parameters
    fun getResourceHeaders(resourceData: CacheResourceData) = resourceCall.resourceId(resourceData.resourceId).resourceType(resourceData.resourceType).build().headerFields()

    suspend fun <T> safeRequestCall(
        apiCall: suspend () -> T
    ): ResultWrapper<T> {
        // Any Throwable from apiCall is caught and logged. An IOException becomes NetworkError,
        // and an HttpException becomes GenericError with its status code and message. Anything
        // else becomes GenericError with no code and ex.message as text, so a null message turns
        // into the string "null".
        return try {
            ResultWrapper.Success(apiCall())
        } catch (ex: Throwable) {
            Timber.e("Safe api call error: ${ex.message}")
            when (ex) {
                is IOException -> ResultWrapper.NetworkError
                is HttpException -> ResultWrapper.GenericError(ex.code(), ex.message())
                else -> ResultWrapper.GenericError(null, ex.message.toString())
            }
        }
    }
}
