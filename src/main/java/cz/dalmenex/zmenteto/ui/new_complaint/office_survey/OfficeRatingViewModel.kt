/*
 * Backs an office-rating form. It loads offices and rating questions from the repo, works out
 * which office, division and department is selected, collects the answers and sends one rating
 * request. The `retry` trigger reloads the offices. The `selected` mediator recomputes whenever
 * the location, the loaded offices or the user's choice changes. Answers feed a running average.
 * `sendRating` reads the current LiveData values and resets the form after a successful send. QR
 * links are parsed and checked against the loaded offices before they set the selection.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.app.Application
import android.location.Location
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import cz.dalmenex.zmenteto.api.data.Office
import cz.dalmenex.zmenteto.api.data.OfficeDivision
import cz.dalmenex.zmenteto.api.data.OfficeDivisionDepartment
import cz.dalmenex.zmenteto.api.data.OfficeRating
import cz.dalmenex.zmenteto.api.data.OfficeRatingRequest
import cz.dalmenex.zmenteto.api.data.Question
import cz.dalmenex.zmenteto.api.data.QuestionsCategories
import cz.dalmenex.zmenteto.common.LoadingRetryViewModel
import cz.dalmenex.zmenteto.common.LocationLiveData
import cz.dalmenex.zmenteto.repo.Repo
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import java.util.Date
import kotlinx.coroutines.launch

class OfficeRatingViewModel(
    private val application: Application,
    private val repo: Repo
) : LoadingRetryViewModel() {

    /**
     * Set only when an office load succeeds; `reloadNeeded` measures the age of the data from this
     * time.
     */
    var successResponseTime : Long? = null

    /**
     * Each `retry` emission starts a new block, which emits `Loading` before the repo result.
     */
    val offices: LiveData<ResultWrapper<List<Office>>> =
        retry.switchMap {
            liveData {
                emit(ResultWrapper.Loading)
                val wrapper = repo.getAllOfficeRatingOffices()
                if (wrapper.succeeded)
                    successResponseTime = System.currentTimeMillis()
                emit(wrapper)
            }
        }

    val location: LiveData<Location> = LocationLiveData.getInstance(application)

    /**
     * Starts with a posted null so the mediator gets a first value and can fall back to location
     * or to the single office.
     */
    private val userSelected =
        MutableLiveData<Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>?>()
            .apply { postValue(null) }
    private val _counterId = MutableLiveData<String>()
    val counterId: MutableLiveData<String> = _counterId

    /**
     * Each source only updates its own cache, and `emit` always rebuilds from all three caches, so
     * a change in any one source recomputes the selection from the latest values.
     */
    val selected: LiveData<Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>?> =
        MediatorLiveData<Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>?>().also { mediatorLiveData ->
            var locationCache: Location? = null
            var officesCache: List<Office>? = null
            var userSelectedCache: Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>? = null

            // Order of choice: the user's selection, with lone children filled in; otherwise the
            // nearest department or division to the location; otherwise the only office.
            fun emit() {
                val selected = userSelectedCache
                var emittedTriple: Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>? = if (selected != null) {
                    val selectedOffice = selected.first
                    var selectedDivision = selected.second
                    // Example: an office whose `divisions` list has exactly one entry gets that
                    // division, and a division with exactly one department then gets that
                    // department.
                    if (selectedDivision == null)
                        selectedDivision = selectedOffice.divisions?.takeIf { it.size == 1 }?.first()
                    var selectedDesk = selected.third
                    if (selectedDesk == null)
                        selectedDesk = selectedDivision?.departments?.takeIf { it.size == 1 }?.first()
                    Triple(selectedOffice, selectedDivision, selectedDesk)
                }
                else {
                    val location = locationCache
                    if (location != null) {
                        var selectedTriple: Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>? = null

                        // Departments and divisions compete against the same `minDistance`, so a
                        // division wins only if it is strictly closer than every earlier
                        // candidate. On ties the first one found is kept.
                        var minDistance = Double.MAX_VALUE
                        officesCache?.forEach { office ->
                            office.divisions?.forEach { division ->
                                // Lets try departments first.
                                division.departments.forEach { department ->
                                    if (department.lat != null && department.lng != null) {
                                        val departmentPos = LatLng(department.lat, department.lng)
                                        val departmentDistance = SphericalUtil.computeDistanceBetween(
                                            LatLng(location.latitude, location.longitude), departmentPos
                                        )
                                        if (departmentDistance < minDistance) {
                                            selectedTriple = Triple(office, division, department)
                                            minDistance = departmentDistance
                                        }
                                    }
                                }
                                // Lets try the division itself.
                                if (division.lat != null && division.lng != null) {
                                    val divisionPos = LatLng(division.lat, division.lng)
                                    val divisionDistance = SphericalUtil.computeDistanceBetween(
                                        LatLng(location.latitude, location.longitude), divisionPos
                                    )
                                    if (divisionDistance < minDistance) {
                                        // A nearest division yields no department, so the user
                                        // still has to pick one when the division has several.
                                        selectedTriple = Triple(office, division, null)
                                        minDistance = divisionDistance
                                    }
                                }
                            }
                        }

                        selectedTriple
                    }
                    else null
                }
                // Fall back to the only office when there is just one.
                if (emittedTriple == null)
                    emittedTriple = officesCache?.takeIf { it.size == 1 }?.let { list -> Triple(list.first(), null, null) }
                // `postValue` sets the value later on the main thread, so reading `selected.value`
                // right after a source changes can still return the old triple.
                mediatorLiveData.postValue(emittedTriple)
            }

            mediatorLiveData.addSource(location) {
                locationCache = it
                emit()
            }
            // `Loading` and failed wrappers are ignored, so `officesCache` keeps the last
            // successful list.
            mediatorLiveData.addSource(offices) { wrapper ->
                if (wrapper.succeeded) {
                    officesCache = (wrapper as ResultWrapper.Success).value
                    emit()
                }
            }
            mediatorLiveData.addSource(userSelected) {
                userSelectedCache = it
                emit()
            }
        }

    private val _visitDate = MutableLiveData<Date>().apply { postValue(Date()) }
    val visitDate: LiveData<Date> = _visitDate

    val _ratingAvg = MutableLiveData<Int>().apply { postValue(0) }
    val ratingAvg: LiveData<Int> = _ratingAvg

    /**
     * Keyed by question id, so answering the same question again replaces the earlier rating
     * instead of adding one.
     */
    private var answers: MutableMap<Int, OfficeRating> = HashMap()
    /**
     * Loaded once when first observed; `retry` does not reload it.
     */
    val questions: LiveData<ResultWrapper<List<QuestionsCategories>>> = liveData {
        emit(ResultWrapper.Loading)
        emit(repo.getAllOfficeRatingQuestions())
    }

    private val _ratingSendStatus = MutableLiveData<ResultWrapper<Any>>()
    val ratingSendStatus : LiveData<ResultWrapper<Any>> = _ratingSendStatus

    /**
     * The base class's loading and retry state follows only the office load.
     */
    override val loadingState : LiveData<ResultWrapper<*>> = offices.map { it }

    override val reloadNeeded: Boolean
        get() {
        // Reload when nothing has loaded yet or the last success is over 30 minutes (1,800,000 ms)
        // old.
        return successResponseTime?.let { System.currentTimeMillis() - it > 30 * 60 * 1000 } ?: true
    }

    fun selectOffice(selectedOffice: Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>?) {
        userSelected.postValue(selectedOffice)
    }

    fun visitDateEntered(visitDate: Date) {
        _visitDate.postValue(visitDate)
    }

    /**
     * Null is stored as an empty string, so `counterId` never holds null after this call.
     */
    fun counterNumberEntered(counterNumber: String?) = _counterId.postValue(counterNumber ?: "")

    fun answeredQuestion(question: Question, value: Int) {
        answers[question.id] = OfficeRating(question.id, value)
        calculateCurrentRatingAvg()
    }

    /**
     * Integer division truncates: answers 4 and 5 give 9 / 2 = 4. With no answers the average is
     * 0.
     */
    private fun calculateCurrentRatingAvg() {
        var ratingAvgCurr = 0
        if (answers.isNotEmpty()) {
            ratingAvgCurr = answers.values.fold(0) { r, answer -> r + answer.value }
            ratingAvgCurr /= answers.values.size
        }
        _ratingAvg.postValue(ratingAvgCurr)
    }

    fun getAnswer(item: Question) = answers[item.id]

    private var ratingDesc: String? = null
    fun setRatingDesc(ratingDesc: String?) {
        this.ratingDesc = ratingDesc
    }

    fun sendRating() {
        val visitDate = visitDate.value ?: Date()
        // Sends the most specific id: the department, else the division, else the office, and 0
        // when nothing is selected.
        val officeId = selected.value?.let { it.third?.id ?: it.second?.id ?: it.first.id } ?: 0
        val counterNumber = counterId.value ?: ""
        var finalRating = 0
        // Same truncated integer average as `calculateCurrentRatingAvg`.
        if (answers.isNotEmpty()) {
            finalRating = answers.values.fold(0) { r, answer -> r + answer.value }
            finalRating /= answers.values.size
        }
        val request = OfficeRatingRequest(
            visitDate,
            officeId,
            counterNumber,
            finalRating,
            ratingDesc,
            answers.values.toList()
        )

        // Observers see `Loading` first, then the repo result. The form is reset only when the
        // result is a `Success`.
        viewModelScope.launch {
            _ratingSendStatus.postValue(ResultWrapper.Loading)
            val result = repo.sendOfficeRating(request)
            _ratingSendStatus.postValue(result)
            if (result is ResultWrapper.Success<*>) {
                // A new map is assigned; the request already holds its own list built from the old
                // values, so clearing here does not change what was sent.
                answers = HashMap()
                _visitDate.postValue(Date())
                // Clearing the user's choice lets the mediator fall back to the nearest location
                // or the single office again.
                selectOffice(null)
                ratingDesc = null
                counterNumberEntered(null)
                calculateCurrentRatingAvg()
            }
        }
    }

    /**
     * Returns the `id` and `desk` query parameters, with `desk` empty when absent. This happens
     * only when the authority matches and `verifyDepartmentId` accepts `id`. Because `r &&
     * condition(it)` short-circuits, the id check runs only after the authority matches. The `!!`
     * is reached only when `id` is non-null, since the check returns false for null.
     */
    fun parseUrl(url: String): Pair<String, String>? {
        val uri = Uri.parse(url)

        return uri?.takeIf {
            listOf(
                { it: Uri -> it.authority == "qrlink.example" },
                { it: Uri -> verifyDepartmentId(it.getQueryParameter("id")) }
            ).fold(true) { r, condition ->
                r && condition(it)
            }
        }?.let { Pair(uri.getQueryParameter("id")!!, uri.getQueryParameter("desk") ?: "") }
    }

    /**
     * Blank, missing or non-numeric ids give false. Before the offices have loaded, any integer
     * passes; after loading, the id must match a department.
     */
    fun verifyDepartmentId(id: String?): Boolean {
        return id?.takeUnless { it.isBlank() }?.toIntOrNull()?.let { departmentId ->
            when (val officesWrapper = this.offices.value) {
                is ResultWrapper.Success -> findDepartmentById(officesWrapper.value, departmentId) != null
                // Offices are not loaded yet, so the id cannot be checked against them.
                else -> true
            }
        } ?: false
    }

    /**
     * Only department ids are searched, not division or office ids. The first match in list order
     * is returned.
     */
    private fun findDepartmentById(
        offices: List<Office>,
        id: Int
    ): Triple<Office, OfficeDivision?, OfficeDivisionDepartment?>? {
        offices.forEach { office ->
            office.divisions?.forEach { division ->
                division.departments.forEach { department ->
                    if (department.id == id)
                        return Triple(office, division, department)
                }
            }
        }
        return null
    }

    /**
     * A null pair clears the selection. If the offices have not loaded yet, the selection is also
     * cleared to null, but the desk number is still stored. `toInt` expects the numeric id as
     * returned by `parseUrl`.
     */
    fun selectOfficeAndDeskUsingQR(officeAndDeskId: Pair<String, String?>?) {
        if (officeAndDeskId != null) {
            val deskId = officeAndDeskId.second
            val officesWrapper = offices.value
            selectOffice(
                if (officesWrapper is ResultWrapper.Success)
                    findDepartmentById(officesWrapper.value, officeAndDeskId.first.toInt())
                else null
            )
            counterNumberEntered(deskId)
        }
        else
            selectOffice(null)
    }

    /**
     * Valid only when something is selected and a visit date is set, and also when one of these
     * holds: the office has no divisions, or the chosen division has no departments, or a
     * department is chosen. Example: an office with divisions but no chosen division is invalid.
     */
    fun isOfficeSelectionValid() : Boolean {
        val triple = selected.value ?: return false
        val divisions = triple.first.divisions
        val division = triple.second
        val desk = triple.third
        return (divisions.isNullOrEmpty() || (division != null && division.departments.isEmpty()) || desk != null) && visitDate.value != null
    }
}
