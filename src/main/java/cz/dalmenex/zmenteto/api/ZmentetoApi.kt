/*
 * Declares the HTTP endpoints the app calls for surveys, uploaded files, offices, office ratings,
 * rating questions and survey counts, as a Retrofit interface that Retrofit implements at runtime.
 * Every method is a suspend function, so it must be called from a coroutine. It returns the
 * response body already converted into the data classes, or throws when the call fails. Paths have
 * no leading slash, so each is resolved against the base URL of the Retrofit instance.
 */
package cz.dalmenex.zmenteto.api

import cz.dalmenex.zmenteto.api.data.Feature
import cz.dalmenex.zmenteto.api.data.FeatureCollection
import cz.dalmenex.zmenteto.api.data.NewSurveyRequest
import cz.dalmenex.zmenteto.api.data.NewSurveyResponse
import cz.dalmenex.zmenteto.api.data.Office
import cz.dalmenex.zmenteto.api.data.OfficeRatingRequest
import cz.dalmenex.zmenteto.api.data.OfficeRatingResponse
import cz.dalmenex.zmenteto.api.data.QuestionsCategories
import cz.dalmenex.zmenteto.api.data.SaveNewFileResponse
import cz.dalmenex.zmenteto.api.data.SurveyFile
import cz.dalmenex.zmenteto.api.data.SurveyStatus
import cz.dalmenex.zmenteto.api.data.SurveyStatusHistory
import cz.dalmenex.zmenteto.api.data.SurveysCount

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ZmentetoApi {
    /**
     * Each element of files is sent as its own part of one multipart body, so callers must build
     * every part, with its name and content type, before calling.
     */
    @Multipart
    @POST("survey-management/files")
    suspend fun saveNewFile(@Part files: ArrayList<MultipartBody.Part>): List<SaveNewFileResponse>

    /**
     * limit and offset page through the caller's surveys; the defaults ask for the first page of
     * up to 100, and the next page needs offset 100.
     */
    @GET("survey-management/clients/me/surveys/")
    suspend fun getAllClientSurveys(@Query("limit") limit: Int = 100, @Query("offset") offset: Int = 0): FeatureCollection

    /**
     * Status history is requested unless false is passed, so by default the returned Feature is
     * asked to carry it.
     */
    @GET("survey-management/clients/me/surveys/{survey_id}/")
    suspend fun getOneClientSurvey(@Path("survey_id") surveyId: String, @Query("includeStatusHistory") withStatusHistory: Boolean = true): Feature

    @GET("survey-management/clients/me/surveys/{survey_id}/files")
    suspend fun getClientSurveyFiles(@Path("survey_id") surveyId: String): List<SurveyFile>

    @GET("survey-management/clients/me/surveys/{survey_id}/history")
    suspend fun getClientSurveyStatusHistory(@Path("survey_id") surveyId: String): List<SurveyStatusHistory>

    @GET("office-management/offices/")
    suspend fun getAllOffices(@Query("with_divisions") withDivisions: Boolean = true): List<Office>

    @GET("tools/count-surveys")
    suspend fun getSurveysCount(): SurveysCount

    @GET("survey-management/surveys/status")
    suspend fun getAllAvailableSurveyStatuses(@Query("groupByName") groupedByName: Boolean = true): List<SurveyStatus>

    @POST("survey-management/clients/me/surveys")
    suspend fun createNewSurvey(@Body form: NewSurveyRequest): NewSurveyResponse

    @POST("office-management/ratings")
    suspend fun sendOfficeRating(@Body officeRating: OfficeRatingRequest): OfficeRatingResponse

    @GET("office-management/questions")
    suspend fun getAllQuestions(): List<QuestionsCategories>
}
