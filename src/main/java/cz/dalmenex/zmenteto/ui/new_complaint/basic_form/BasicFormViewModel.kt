/*
 * Holds the state of a multi-step complaint form (category, description, email, photos and
 * location) and submits it. A position the user picks is merged with the device location, and the
 * result is reverse-geocoded into display text off the main thread. sendSurvey checks the saved
 * description, posts Loading, and submits either anonymously or with the logged-in email. On
 * success it clears the photos, the picked position and the description. setCategory, saveEntry
 * and an observed selectedLocation must come before sendSurvey, because missing values throw
 * inside the coroutine.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.app.Application
import android.location.Geocoder
import android.net.Uri
import android.util.Log
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.api.data.NewSurveyResponse
import cz.dalmenex.zmenteto.common.LocationLiveData
import cz.dalmenex.zmenteto.common.Prefs
import cz.dalmenex.zmenteto.common.format
import cz.dalmenex.zmenteto.oauth2.IOAuth2Repo
import cz.dalmenex.zmenteto.repo.Repo
import cz.dalmenex.zmenteto.repo.model.InternalBasicForm
import cz.dalmenex.zmenteto.repo.model.InternalCategory
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BasicFormViewModel(
    private val repo: Repo,
    app: Application,
    private val prefs: Prefs,
    private val oauth2Repo: IOAuth2Repo,
) : AndroidViewModel(app) {

    // Basic form data needed for sending
    private val _category = MutableLiveData<InternalCategory>()

    val category: LiveData<InternalCategory> = _category
    /**
     * Set at the same time as the posted value, because postValue delivers later and sendSurvey
     * reads this field directly.
     */
    var categoryValue: InternalCategory? = null
    private var description: String? = null
    private var email: String? = null

    /**
     * Each accepted send emits Loading first, then the final ResultWrapper.
     */
    private val _formSendingStatus = MutableLiveData<ResultWrapper<NewSurveyResponse>>()
    val formSendingStatus: LiveData<ResultWrapper<NewSurveyResponse>> = _formSendingStatus

    private val _photoUris = MutableLiveData<List<Uri>?>()

    // TODO: Mutable!
    val photoUris: LiveData<List<Uri>?> = _photoUris

    /**
     * A null device location stays null instead of becoming a LatLng.
     */
    val currentLocation: LiveData<LatLng?> =
        LocationLiveData.getInstance(getApplication()).map { it?.let { LatLng(it.latitude, it.longitude) } }
    private val _selectedLocation = MutableLiveData<LatLng?>()

    private val _viewportCenterLocation = MutableLiveData<LatLng?>()

    // TODO: Get rid of this
    internal var selectedLocationValue: LatLng? = null


    /**
     * A position the user picked wins over the device location, and clearing it falls back to the
     * device location. Sources only fire while this LiveData has an active observer, so
     * selectedLocationValue stays null until then.
     */
    val selectedLocation = MediatorLiveData<LatLng?>().apply {
        var myLocationCache: LatLng? = null
        var selectedCache: LatLng? = null

        // Also copies the value to selectedLocationValue at once, so sendSurvey does not wait for
        // the posted value to be delivered.
        val post = {
            val newValue = selectedCache ?: myLocationCache
            postValue(newValue) // TOOD: setValue if on thread
            selectedLocationValue = newValue
        }

        addSource(_selectedLocation) {
            selectedCache = it
            post()
        }

        addSource(currentLocation) {
            myLocationCache = it
            post()
        }
    }

    private val geocoder = Geocoder(app, Locale.getDefault())

    /**
     * Null gives "". Otherwise the address (possibly empty) is followed by a newline and
     * coordinates to six decimals, e.g. "50.087451, 14.420671". The geocoder may ask the network,
     * so it runs off the main thread.
     */
    private val _selectedAddressAndLocation: LiveData<String> = selectedLocation.switchMap { location ->
        liveData(Dispatchers.IO) {
            // TOOD: Prettyprint
            emit((if (location == null) "" else locationToAddress(location) + "\n") + if (location == null) "" else "${location.latitude.format(6)}, ${location.longitude.format(6)}")
        }
    }
    val selectedAddressAndLocation: LiveData<String> = _selectedAddressAndLocation

    fun getSavedDescription() = description
    fun getSavedEmail() = email

    /**
     * Stores the category in both the observable and the synchronous field used by sendSurvey.
     */
    fun setCategory(category: InternalCategory) {
        _category.postValue(category);
        categoryValue = category
    }

    /**
     * The return value only reports whether the description passed validation; the actual outcome
     * arrives later through formSendingStatus.
     */
    fun sendSurvey(): Boolean {
        val desc = description
        val userEmail = oauth2Repo.getLoggedUserEmail()

        // A null or blank description returns false and posts nothing, not even Loading.
        val valid = !desc.isNullOrBlank()
        if (valid) {
            viewModelScope.launch {
                _formSendingStatus.postValue(ResultWrapper.Loading)
                val isUserAuthorized = oauth2Repo.isUserAuthorized()
                val result: ResultWrapper<NewSurveyResponse> =
                    if (!isUserAuthorized) {
                        // If the user is not authorized, the survey goes out with a null email.
                        repo.sendSurvey(
                            InternalBasicForm(
                                requireNotNull(categoryValue),
                                null,
                                desc!!,
                                requireNotNull(selectedLocationValue),
                                photoUris.value
                            )
                        )
                    } else {
                        // If the user is authorized but still needs verification, the result is
                        // Unauthorized and no request is made.
                        if (oauth2Repo.userNeedsVerification()) {
                            ResultWrapper.Unauthorized
                        } else {
                            repo.sendSurvey(
                                InternalBasicForm(
                                    requireNotNull(categoryValue),
                                    userEmail,
                                    desc!!,
                                    requireNotNull(selectedLocationValue),
                                    photoUris.value
                                )
                            )
                        }
                    }

                // Only a Success result clears the cached inputs; any other result keeps them so
                // the user can retry.
                if (result is ResultWrapper.Success) {
                    // Clear cache for next form
                    _photoUris.value = null
                    // Clearing the picked position makes selectedLocation fall back to the current
                    // device location.
                    _selectedLocation.value = null
                    // Setting the description to "" makes a second sendSurvey fail validation
                    // unless saveEntry runs again.
                    description = ""
                }

                _formSendingStatus.postValue(result)
            }
        }
        return valid
    }

    fun addPhoto(uri: Uri) {
        Log.d("MyApp", "Adding photo: $uri") // TODO: Clear duplicates
        Log.d("Photo Uris", "Size: ${_photoUris.value?.size}")
        // Once the list holds Conf.BASIC_SURVEY_MAX_PHOTO_COUNT photos, the new uri is dropped
        // silently.
        if (_photoUris.value != null && (_photoUris.value?.size ?: 0) >= Conf.BASIC_SURVEY_MAX_PHOTO_COUNT) {
            return
        }
        // Posts a new list instead of mutating the old one. With a null list the result is
        // listOf(uri); with [a] it becomes [a, uri].
        _photoUris.postValue(_photoUris.value?.toMutableList()?.apply {
            add(uri)
        } ?: listOf(uri))
    }

    // TODO: What to do about reused propertiesPictures - auto-clear only upon success and leading away
    fun deletePhoto(uri: Uri) {
        // Only file-scheme URIs have their file deleted; other schemes are just removed from the
        // list.
        if (uri.scheme == "file") {
            uri.toFile().delete()
        }

        // When no list exists, nothing is posted.
        _photoUris.value?.toMutableList()?.apply {
            remove(uri)
        }?.let {
            _photoUris.postValue(it)
        }
    }

    fun setViewportCenterLocation(loc: LatLng?) {
        _viewportCenterLocation.postValue(loc)
    }

    /**
     * Each viewport center change starts a new geocoding lookup on IO, and switchMap drops the
     * output of the previous one.
     */
    val viewportAddress: LiveData<String> = _viewportCenterLocation.switchMap { liveData(Dispatchers.IO) { emit(locationToAddress(it)) } }

    /**
     * Joins every line of the first match with ", ". For example, lines "A" and "B" with
     * maxAddressLineIndex 1 give "A, B". A null location, no match or any exception gives "".
     */
    private fun locationToAddress(location: LatLng?): String {
        return try {
            if (location == null) ""
            else {
                geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,
                    1
                )
                    ?.firstOrNull()
                    ?.run {
                        var res = getAddressLine(0)
                        for (i in 1..maxAddressLineIndex) {
                            res += ", ${getAddressLine(i)}"
                        }
                        res
                    } ?: ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    fun setPosition(position: LatLng) {
        _selectedLocation.postValue(position)
    }

    /**
     * Overwrites both fields; sendSurvey reads the description, while the email is only returned
     * by getSavedEmail.
     */
    fun saveEntry(
        description: String,
        email: String
    ) {
        this.description = description
        this.email = email
    }

    /**
     * Maps each step of the form to the Fragment class that shows it.
     */
    enum class BasicFormScreenType(val fragmentClass: Class<out Fragment>) {
        PICTURE(PictureCaptureFragment::class.java),
        LOCATION(LocationSelectionFragment::class.java),
        FORM(BasicFormFragment::class.java),
    }
}
