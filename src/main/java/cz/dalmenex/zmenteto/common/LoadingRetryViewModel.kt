/*
 * Base ViewModel whose retry LiveData tells observers to load. It emits once at creation and emits
 * again on retry only when reloadNeeded or force is true.
 */
package cz.dalmenex.zmenteto.common

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper

/**
 * Common ViewModel which can be re-loaded when needed
 */
abstract class LoadingRetryViewModel : ViewModel() {

    private val _retry = MutableLiveData<Any>()
    val retry: LiveData<Any> = _retry

    init {
        _retry.postValue(Any())
    }

    fun retry(force: Boolean = false) {
        if (reloadNeeded || force) {
            _retry.postValue(Any())
        }
    }

    abstract val loadingState: LiveData<ResultWrapper<*>>

    abstract val reloadNeeded: Boolean
}
