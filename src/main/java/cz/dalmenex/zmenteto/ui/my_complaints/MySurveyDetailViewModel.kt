/*
 * Loads one survey and its files by id and exposes its fields and status timeline as LiveData for
 * a detail screen. setSurveyId feeds surveyId, and each new id or retry emission starts a
 * coroutine that fetches the survey and its files in parallel. A successful survey is then split
 * into location, description, title and registration number. surveyStatusHistory waits for both
 * the survey and the list of all statuses, which is re-fetched on each retry, before pairing each
 * history entry with its status.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import cz.dalmenex.zmenteto.api.data.Survey
import cz.dalmenex.zmenteto.api.data.SurveyFile
import cz.dalmenex.zmenteto.api.data.SurveyStatus
import cz.dalmenex.zmenteto.common.LoadingRetryViewModel
import cz.dalmenex.zmenteto.repo.Repo
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper

import java.util.Date

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MySurveyDetailViewModel(private val repo: Repo) : LoadingRetryViewModel() {

    private val _surveyLocation: MutableLiveData<LatLng> = MutableLiveData()
    val surveyLocation: LiveData<LatLng> = _surveyLocation

    private val _surveyDescription: MutableLiveData<String> = MutableLiveData()
    val surveyDescription = _surveyDescription

    private val _surveyPictures: MutableLiveData<ResultWrapper<List<SurveyFile>>> =
        MutableLiveData()
    val surveyPictures: LiveData<ResultWrapper<List<SurveyFile>>> = _surveyPictures

    private val _surveyId = MutableLiveData<String>()
    val surveyId: LiveData<String> = _surveyId

    private val _surveyRegNum = MutableLiveData<String>()
    val surveyRegNum: LiveData<String> = _surveyRegNum

    private val _surveyTitle: MutableLiveData<String> = MutableLiveData()
    val surveyTitle: LiveData<String> = _surveyTitle

    private val _survey: MediatorLiveData<ResultWrapper<Survey>> = MediatorLiveData()
    val survey: LiveData<ResultWrapper<Survey>> = _survey

    /**
     * Each retry emission starts a fresh fetch of all statuses, emitting Loading first so
     * observers drop stale data.
     */
    val availableSurveyStatuses: LiveData<ResultWrapper<List<SurveyStatus>>> =
        Transformations.switchMap(retry) {
            liveData {
                emit(ResultWrapper.Loading)
                emit(repo.getAllSurveyStatuses())
            }
        }

    val surveyStatusHistory: LiveData<ResultWrapper<List<Pair<Date, SurveyStatus>>>> =
        MediatorLiveData<ResultWrapper<List<Pair<Date, SurveyStatus>>>>().apply {
            // Stays Loading until both sources have reported.
            postValue(ResultWrapper.Loading)

            // These hold the latest value from each source. Null means that source has not emitted
            // yet, and emit() does nothing until both are non-null.
            var availableSurveyStatusesCache: ResultWrapper<List<SurveyStatus>>? = null
            var surveyCache: ResultWrapper<Survey>? = null

            // Pairs each history entry's date with its matching status once both sources are loaded
            fun emit() {
                val statuses = availableSurveyStatusesCache
                val survey = surveyCache
                // The casts below rely on succeeded being true only for a Success.
                if (statuses != null && survey != null && statuses.succeeded && survey.succeeded) {
                    val surveyResult = (survey as ResultWrapper.Success).value
                    val availableStatusesResult =
                        (statuses as ResultWrapper.Success).value
                    // A status lists its ids, or has a single id. History entries whose status
                    // is not in the list are left out.
                    val historyWithStatus =
                        surveyResult.status.surveyStatusHistory?.mapNotNull {
                            // The first matching status wins. For example, a status with ids [3,
                            // 4] matches an entry whose currentStatusId is 4.
                            availableStatusesResult.firstOrNull { status ->
                                (status.ids ?: listOfNotNull(status.id)).contains(
                                    it.currentStatusId
                                )
                            }?.let { status -> Pair(it.updatedAt, status) }
                        }?.toMap()

                    if (historyWithStatus != null) {
                        // toMap keys by updatedAt, so of two entries with the same date only the
                        // later one in the list survives. The rest are sorted oldest first.
                        this.postValue(ResultWrapper.Success(historyWithStatus.toList().sortedBy {
                            it.first
                        }))
                    } else {
                        // A survey with no history yields an empty list rather than an error.
                        this.postValue(ResultWrapper.Success(emptyList()))
                    }
                } else if (statuses != null && survey != null) {
                    // When either source is loading or failed, the survey's state takes
                    // precedence. The statuses' state is posted only when the survey itself
                    // succeeded.
                    if (!statuses.succeeded || !survey.succeeded)
                        this.postValue(
                            if (!survey.succeeded) {
                                survey
                            } else {
                                statuses
                            } as ResultWrapper<List<Pair<Date, SurveyStatus>>>
                        )
                }
            }

            addSource(availableSurveyStatuses) {
                availableSurveyStatusesCache = it
                emit()
            }

            addSource(survey) {
                surveyCache = it
                emit()
            }
        }

    /**
     * Loading and error states shown by the base class follow the survey alone, not the statuses.
     */
    override val loadingState: LiveData<ResultWrapper<*>> = survey.map { it }

    init {
        // Holds the latest id. A retry that arrives before any id is set does nothing.
        var surveyIdCache: String? = null
        fun emit() {
            viewModelScope.launch {
                surveyIdCache?.let { surveyId ->
                    val currentSurvey = _survey.value
                    // Loading is posted only when no successful copy of this same survey is shown,
                    // so refreshing it keeps the old data visible.
                    if (currentSurvey !is ResultWrapper.Success || currentSurvey.value.id != surveyId) {
                        _survey.postValue(ResultWrapper.Loading)
                        _surveyPictures.postValue(ResultWrapper.Loading)
                    }

                    // Both requests run concurrently, so the wait is that of the slower one.
                    val newSurvey = async { repo.getSurveyById(surveyId) }
                    val newFiles = async { repo.getSurveyFilesById(surveyId) }
                    val surveyResult = newSurvey.await()
                    val filesResult = newFiles.await()
                    // Both results are posted even when they are failures, so observers see errors
                    // too.
                    _survey.postValue(surveyResult)
                    _surveyPictures.postValue(filesResult)

                    if (surveyResult is ResultWrapper.Success) {
                        val latitude =
                            surveyResult.value.surveyData.surveyDataGPS.latitude.toDoubleOrNull()
                        val longitude =
                            surveyResult.value.surveyData.surveyDataGPS.longitude.toDoubleOrNull()
                        // Coordinates arrive as strings. If either one fails to parse, the
                        // location keeps its previous value.
                        if (latitude != null && longitude != null) {
                            _surveyLocation.postValue(LatLng(latitude, longitude))
                        }
                        _surveyDescription.postValue(surveyResult.value.surveyData.description)
                        _surveyTitle.postValue(surveyResult.value.subcategory.name)
                        _surveyRegNum.postValue(surveyResult.value.regNum)
                    }
                }
            }
        }
        // These sources only trigger fetches. As MediatorLiveData sources, they are observed only
        // while _survey has an active observer.
        _survey.addSource(retry) {
            emit()
        }

        _survey.addSource(surveyId) {
            surveyIdCache = it
            emit()
        }
    }

    fun setSurveyId(surveyId: String) {
        // postValue delivers the id on the main thread later, so the fetch starts asynchronously.
        _surveyId.postValue(surveyId)
    }

    override val reloadNeeded: Boolean = true
}
