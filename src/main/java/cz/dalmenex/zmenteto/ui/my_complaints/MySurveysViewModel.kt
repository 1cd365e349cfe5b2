/*
 * Loads the signed-in user's surveys and derives from them a list filtered by survey status and a
 * map bounding box. Each value from retry, from LoadingRetryViewModel, restarts the load. The load
 * checks authorization through the OAuth repo before it calls Repo. The result feeds loadingState,
 * the filter mediator and the bounds calculation. The selected-status list starts empty and
 * changes only through toggle and clear, and the mediator recomputes whenever either the result or
 * the selection changes.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.api.data.FeatureCollection
import cz.dalmenex.zmenteto.api.data.SurveyStatus
import cz.dalmenex.zmenteto.common.LoadingRetryViewModel
import cz.dalmenex.zmenteto.oauth2.IOAuth2Repo
import cz.dalmenex.zmenteto.repo.Repo
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper

import kotlin.math.max
import kotlin.math.min

class MySurveysViewModel(
    private val repo: Repo,
    private val oauthRepo: IOAuth2Repo
) : LoadingRetryViewModel() {

    // A reload is skipped while the last successful response is at most two seconds old
    override val reloadNeeded: Boolean
        get() {
            // Copied into a local so the null check can smart-cast the mutable property; e.g. a
            // success at 10000 ms checked at 11500 ms gives 1500, which is not over 2000, so no
            // reload.
            val successResponseTime = successResponseTime
            return successResponseTime == null || (System.currentTimeMillis() - successResponseTime) > 2000L
        }

    /**
     * Set only after a successful fetch and never cleared, so it also marks whether data has ever
     * loaded.
     */
    var successResponseTime: Long? = null

    private val surveys: LiveData<ResultWrapper<FeatureCollection>> = retry.switchMap {
        liveData<ResultWrapper<FeatureCollection>> {
            // Verification pending or no authorization ends the block with Unauthorized before any
            // repository call.
            val userNeedsVerification = oauthRepo.userNeedsVerification()
            if (userNeedsVerification || !oauthRepo.isUserAuthorized()) {
                emit(ResultWrapper.Unauthorized)
                return@liveData
            }

            // Loading is emitted only before the first success, so later reloads replace the shown
            // data without a loading state in between.
            if (successResponseTime == null) {
                emit(ResultWrapper.Loading)
            }

            val response = repo.getAllMySurveys()
            if (response.succeeded) {
                successResponseTime = System.currentTimeMillis()
            }
            // Failed responses are emitted as they are and leave the timestamp untouched.
            emit(response)
        }
    }

    private val _mapTopPadding = MutableLiveData<Int>()
    private val mapTopPadding: LiveData<Int> = _mapTopPadding

    private val _filterSelectedSurveyStates = MutableLiveData<List<SurveyStatus>>()
    val filterSelectedSurveyStates: LiveData<List<SurveyStatus>> = _filterSelectedSurveyStates

    init {
        // Starting with an empty selection makes the mediator pass the survey result through
        // unfiltered.
        _filterSelectedSurveyStates.postValue(emptyList())
    }

    private val filteredSurveys: LiveData<ResultWrapper<FeatureCollection>> = run {
        // Each cache holds the latest value of one source, so a change in either source can
        // recompute the result.
        var surveysFromApiCache: ResultWrapper<FeatureCollection>? = null
        var filterSelectedSurveyStatesCache: List<SurveyStatus>? = null

        MediatorLiveData<ResultWrapper<FeatureCollection>>().apply {

            fun postFilteredValue() {
                val surveysResult = surveysFromApiCache
                val selectedStates = filterSelectedSurveyStatesCache

                // Filtering applies only to a success with at least one selected status; an empty
                // selection means all surveys are shown.
                if (surveysResult != null && surveysResult.succeeded && selectedStates != null && selectedStates.isNotEmpty()) {
                    this.postValue(
                        (surveysResult as ResultWrapper.Success<FeatureCollection>)
                            .value
                            .features
                            .filter { isSurveyStateSelected(it.survey.status) }
                            .let { FeatureCollection(it) }
                            .let { ResultWrapper.Success(it) }
                    )
                } else if (surveysResult != null) {
                    // Loading, Unauthorized, failures and unfiltered successes pass through
                    // unchanged; nothing is posted until surveys has emitted once.
                    this.postValue(surveysResult)
                }
            }

            this.addSource(surveys) {
                surveysFromApiCache = it
                postFilteredValue()
            }

            this.addSource(filterSelectedSurveyStates) {
                filterSelectedSurveyStatesCache = it
                postFilteredValue()
            }

        }
    }

    /**
     * Coordinates are read as longitude first and latitude last; e.g. points (14.4, 50.1) and
     * (14.5, 50.0) give south-west (50.0, 14.4) and north-east (50.1, 14.5). An empty list, a
     * single feature or any non-success falls back to Conf.PRAGUE_MAP_BOUNDS.
     */
    private val surveysBounds: LiveData<LatLngBounds> =
        surveys
            .switchMap {
                val result = MutableLiveData<LatLngBounds>()
                when (it) {
                    is ResultWrapper.Success -> {
                        if (it.value.features.isNotEmpty()) {
                            if (it.value.features.size != 1) {
                                var minLat = Double.MAX_VALUE
                                var minLon = Double.MAX_VALUE
                                var maxLat = Double.MIN_VALUE
                                var maxLon = Double.MIN_VALUE
                                it.value.features.forEach {
                                    val currentLat = it.geometry.coordinates.last().toDouble()
                                    val currentLon = it.geometry.coordinates.first().toDouble()
                                    minLat = min(minLat, currentLat)
                                    minLon = min(minLon, currentLon)
                                    maxLat = max(maxLat, currentLat)
                                    maxLon = max(maxLon, currentLon)
                                }
                                result.postValue(LatLngBounds(LatLng(minLat, minLon), LatLng(maxLat, maxLon)))
                            } else {
                                result.postValue(Conf.PRAGUE_MAP_BOUNDS)
                            }
                        } else {
                            result.postValue(Conf.PRAGUE_MAP_BOUNDS)
                        }
                    }
                    is ResultWrapper.Loading -> {
                        // do nothing
                    }
                    else -> result.postValue(Conf.PRAGUE_MAP_BOUNDS)
                }

                result
            }

    /**
     * Exposes the raw survey result to the base class as the loading state.
     */
    override val loadingState: LiveData<ResultWrapper<*>> = surveys.map { it }

    fun getMapTopPadding(): LiveData<Int> {
        return mapTopPadding
    }

    fun setMapTopPadding(mapTopPadding: Int) {
        _mapTopPadding.postValue(mapTopPadding)
    }

    /**
     * Each side is compared by its single id if set, otherwise by its id list; e.g. status ids [3,
     * 4] against filter id 4 match. A status without ids skips that filter entry, while a filter
     * entry without ids makes the whole function return false. A null selection gives false.
     */
    fun isSurveyStateSelected(status: SurveyStatus): Boolean = filterSelectedSurveyStates.value?.any {
        val statusIds = status.id?.let { listOf(it) } ?: status.ids ?: return@any false
        val filterIds = it.id?.let { listOf(it) } ?: it.ids ?: return false
        statusIds.any { filterIds.contains(it) }
    } ?: false

    /**
     * Selection is decided by id overlap, but removal goes through list equality on the
     * SurveyStatus object; returns the new selected state.
     */
    fun toggleSurveyStateSelected(status: SurveyStatus): Boolean {
        val currentFilterSelectedSurveyStates = filterSelectedSurveyStates.value?.toMutableList()
        val isCurrentlySelected = isSurveyStateSelected(status)

        if (isCurrentlySelected) {
            currentFilterSelectedSurveyStates?.remove(status)
        } else {
            currentFilterSelectedSurveyStates?.add(status)
        }

        _filterSelectedSurveyStates.postValue(currentFilterSelectedSurveyStates)
        return isCurrentlySelected.not()
    }

    fun clearSelectedSurveyStatesFilter() {
        _filterSelectedSurveyStates.postValue(emptyList())
    }

    fun getSurveys() = surveys

    fun getFilteredSurveys() = filteredSurveys

    fun getSurveysBounds() = surveysBounds

    /**
     * Statuses reload on every retry and always emit Loading first.
     */
    private val availableSurveyStatuses = retry.switchMap {
        liveData<ResultWrapper<List<SurveyStatus>>> {
            emit(ResultWrapper.Loading)
            emit(repo.getAllSurveyStatuses())
        }
    }

    fun getAvailableSurveyStatuses(): LiveData<ResultWrapper<List<SurveyStatus>>> = availableSurveyStatuses
}
