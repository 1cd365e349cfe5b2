/*
 * Repository that turns app-side requests into ZmentetoApi calls. Each public suspend method runs
 * its call through safeApiCall and returns a ResultWrapper, sometimes unwrapping a nested field on
 * success. sendSurvey is the one multi-step flow: it reads each photo's size, downsamples and
 * scales it to fit 1920x1080, applies its EXIF rotation, and compresses it to JPEG. It then
 * uploads all photos in one multipart request and passes the returned file ids into the survey
 * creation request.
 */
package cz.dalmenex.zmenteto.repo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log

import androidx.core.net.toFile

import cz.dalmenex.zmenteto.api.ZmentetoApi
import cz.dalmenex.zmenteto.api.data.BasicForm
import cz.dalmenex.zmenteto.api.data.FeatureCollection
import cz.dalmenex.zmenteto.api.data.NewSurveyRequest
import cz.dalmenex.zmenteto.api.data.NewSurveyResponse
import cz.dalmenex.zmenteto.api.data.Office
import cz.dalmenex.zmenteto.api.data.OfficeRatingRequest
import cz.dalmenex.zmenteto.api.data.QuestionsCategories
import cz.dalmenex.zmenteto.api.data.Survey
import cz.dalmenex.zmenteto.api.data.SurveyFile
import cz.dalmenex.zmenteto.api.data.SurveyStatus
import cz.dalmenex.zmenteto.repo.model.InternalBasicForm
import cz.dalmenex.zmenteto.repo.model.InternalCategory
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.repo.safe_api.safeApiCall

import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.UUID

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class Repo(private val zmentetoApi: ZmentetoApi) {
    /**
     * Returns every InternalCategory constant in declaration order; no network call is made.
     */
    fun getMainCategories(): List<InternalCategory> {
        return InternalCategory.values().toList()
    }

    /**
     * Post all picked photos as files first and gather ids.
     * Then send Basic form with them as part of used api calling.
     */
    suspend fun sendSurvey(internalBasicForm: InternalBasicForm): ResultWrapper<NewSurveyResponse> {
        // Stays empty when there are no photos or the upload does not succeed, so the survey is
        // then sent with no file ids.
        var postFilesIds = emptyList<Int>()
        // A null or empty photo list skips decoding and the upload call entirely.
        if (!internalBasicForm.photos.isNullOrEmpty()) {
            val files = ArrayList<MultipartBody.Part>()
            // Null entries in the photo list are skipped, so files can hold fewer parts than
            // photos has entries.
            internalBasicForm.photos.forEach { photo ->
                photo?.let {
                    val photoFile = it.toFile()

                    val options =
                        BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so the target size can be chosen before the real decode.
                    BitmapFactory.decodeFile(photoFile.absolutePath, options)

                    val desiredWidth = 1920
                    val desiredHeight = 1080

                    val imageWidth: Int
                    val imageHeight: Int

                    val originalWidth = options.outWidth
                    val originalHeight = options.outHeight

                    // A square image takes the landscape branch and is capped by width. For
                    // example, 2000x2000 becomes 1920x1920, and 4000x3000 becomes 1920 by
                    // (1920/4000)*3000 = 1440.
                    if (originalWidth >= originalHeight) {
                        if (originalWidth > desiredWidth) {
                            imageWidth = desiredWidth
                            imageHeight =
                                ((desiredWidth.toDouble() / originalWidth) * originalHeight).toInt()
                        } else {
                            imageWidth = originalWidth
                            imageHeight = originalHeight
                        }
                    } else {
                        // Portrait images are capped at 1080 tall. For example, 3000x4000 becomes
                        // (1080/4000)*3000 = 810 wide by 1080 tall.
                        if (originalHeight > desiredHeight) {
                            imageHeight = desiredHeight
                            imageWidth =
                                ((desiredHeight.toDouble() / originalHeight) * originalWidth).toInt()
                        } else {
                            imageWidth = originalWidth
                            imageHeight = originalHeight
                        }
                    }

                    val optionsDecode = BitmapFactory.Options().apply {
                        inJustDecodeBounds = false

                        // The power-of-two sample size keeps the decoded bitmap at least as large
                        // as the target, so createScaledBitmap below only shrinks it.
                        inSampleSize = calculateSampleSize(options, imageWidth, imageHeight)
                    }
                    val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photoFile.absolutePath, optionsDecode), imageWidth, imageHeight, true)
                    val rotatedBitmap =
                        rotateBitmapIfNeeded(bitmap, photoFile.absolutePath)

                    var compressedBytes: ByteArray? = null
                    var compressedSizeMB = 0.0
                    var quality = 100
                    // Each pass re-encodes the rotated bitmap at the current quality. The loop
                    // stops at the first result under 1 MB, otherwise it lowers quality by 5 and
                    // tries again.
                    while (compressedSizeMB > 1.0 || quality > 10) {
                        val outputStream = ByteArrayOutputStream()
                        rotatedBitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            quality,
                            outputStream
                        )
                        compressedBytes = outputStream.toByteArray()
                        compressedSizeMB =
                            compressedBytes.size / (1024.0 * 1024.0)
                        if (compressedSizeMB < 1.0) {
                            break
                        }
                        quality -= 5 // Decrease quality further for more compression
                    }

                    Log.d(
                        "Image Size",
                        "Compressed image size: $compressedSizeMB MB"
                    )

                    // Bitmaps are recycled only after their JPEG bytes have been captured into the
                    // request body.
                    compressedBytes?.let { imageData ->
                        val requestFile =
                            imageData.toRequestBody("image/jpeg".toMediaType())
                        files.add(
                            MultipartBody.Part.createFormData(
                                "files",
                                "${UUID.randomUUID().toString().take(15)}.jpeg",
                                requestFile
                            )
                        )
                        bitmap.recycle()
                        rotatedBitmap.recycle()
                    }
                }
            }
            // All compressed photos go in a single multipart request under the part name "files".
            val uploadedFiles = safeApiCall {
                zmentetoApi.saveNewFile(
                    files
                )
            }
            // If the upload fails, postFilesIds stays empty and the survey is still created with
            // numberOfFiles 0.
            if (uploadedFiles is ResultWrapper.Success) {
                // The returned fileId values are kept in response order and become both fileIds
                // and numberOfFiles.
                postFilesIds = uploadedFiles.value.map { savedFile -> savedFile.fileId }
            }
        }
        // A null or blank email is replaced by the fixed anonymous address. The date is the send
        // time, and requireNotNull throws if the chosen category has no id.
        return safeApiCall {
            zmentetoApi.createNewSurvey(
                NewSurveyRequest(
                    fileIds = postFilesIds,
                    formId = internalBasicForm.category.formType.id,
                    gdprAgreement = true,
                    numberOfFiles = postFilesIds.size,
                    subcategoryId = requireNotNull(internalBasicForm.category.id),
                    values = BasicForm(
                        email = internalBasicForm.email?.takeUnless { it.isBlank() }
                            ?: "anonymous@app.example",
                        date = Date(),
                        gps = internalBasicForm.position,
                        description = internalBasicForm.description
                    )
                )
            )
        }
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * request. For example, 4000x3000 with a 1920x1440 request gives halves of 2000x1500, and 1
     * passes but 2 would give 1000, so it returns 2 and decodes at 2000x1500.
     */
    private fun calculateSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var sampleSize = 1
        val height = options.outHeight
        val width = options.outWidth
        // An image already within the requested size keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }

    /**
     * Reads the EXIF orientation from the file path and builds a rotation matrix. Only the 90, 180
     * and 270 tags rotate; undefined, normal and mirrored values all keep the identity matrix.
     */
    private fun rotateBitmapIfNeeded(bitmap: Bitmap, imagePath: String): Bitmap {
        val exif = ExifInterface(imagePath)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            else -> {} // No rotation needed
        }
        // Rotation by 90 or 270 swaps width and height in the returned bitmap.
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
    }

    suspend fun getAllOfficeRatingOffices(): ResultWrapper<List<Office>> {
        val offices = safeApiCall { zmentetoApi.getAllOffices() }
        // On success the list is re-wrapped in a new Success; any other result is returned as
        // produced.
        return if (offices.succeeded) {
            ResultWrapper.Success<List<Office>>((offices as ResultWrapper.Success).value)
        } else {
            offices
        }
    }

    suspend fun getAllOfficeRatingQuestions(): ResultWrapper<List<QuestionsCategories>> {
        return safeApiCall { zmentetoApi.getAllQuestions() }
    }

    suspend fun sendOfficeRating(officeRatingRequest: OfficeRatingRequest): ResultWrapper<Any> {
        return safeApiCall { zmentetoApi.sendOfficeRating(officeRatingRequest) }
    }

    /**
     * The defaults request the first 100 surveys; callers page by raising offset.
     */
    suspend fun getAllMySurveys(
        limit: Int = 100,
        offset: Int = 0
    ): ResultWrapper<FeatureCollection> {
        return safeApiCall { zmentetoApi.getAllClientSurveys(limit = limit, offset = offset) }
    }

    suspend fun getSurveyById(
        surveyId: String,
    ): ResultWrapper<Survey> {
        // Only the nested survey object is returned from a successful detail response.
        return when (val surveyDetail = safeApiCall {
            zmentetoApi.getOneClientSurvey(
                surveyId = surveyId
            )
        }) {
            is ResultWrapper.Success -> ResultWrapper.Success(surveyDetail.value.survey)
            else -> surveyDetail as ResultWrapper<Survey>
        }
    }

    suspend fun getSurveyFilesById(
        surveyId: String,
    ): ResultWrapper<List<SurveyFile>> {
        // Returns the API's file list for one survey unchanged, wrapped by safeApiCall.
        return safeApiCall {
            zmentetoApi.getClientSurveyFiles(
                surveyId = surveyId,
            )
        }
    }

    /**
     * Fetches the full set of survey statuses in one call, with no paging parameters.
     */
    suspend fun getAllSurveyStatuses(): ResultWrapper<List<SurveyStatus>> {
        return safeApiCall {
            zmentetoApi.getAllAvailableSurveyStatuses()
        }
    }
}
