package cz.dalmenex.zmenteto.repo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.maps.model.LatLng
import cz.dalmenex.zmenteto.AppTest
import cz.dalmenex.zmenteto.StandIns
import cz.dalmenex.zmenteto.api.ZmentetoApi
import cz.dalmenex.zmenteto.api.data.SaveNewFileResponse
import cz.dalmenex.zmenteto.repo.model.InternalBasicForm
import cz.dalmenex.zmenteto.repo.model.InternalCategory
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Repo.sendSurvey's photo rules: scaled within 1920x1080, turned upright, each upload under 1 MB. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RepoPhotosTest : AppTest() {
    private val api = StandIns.api

    /** A noisy photo (hard to compress) with a red top-left corner, stored upside down. */
    private fun photo(width: Int, height: Int): Uri {
        // Seeding with the width makes each size's noise the same on every run.
        val random = Random(width)
        // Pixel i sits at column i % width and row i / width. For 3000x1500 the red block covers
        // columns below 750 and rows below 375.
        val pixels = IntArray(width * height) { i ->
            if (i % width < width / 4 && i / width < height / 4) Color.RED else Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
        }
        val file = File(RuntimeEnvironment.getApplication().filesDir, "${width}x$height.jpg")
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // Only the EXIF tag changes and the pixels stay as drawn, so an upright upload means Repo
        // applied the tag.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_180}") }.saveAttributes()
        return Uri.fromFile(file)
    }

    private fun form(vararg photos: Uri) = InternalBasicForm(InternalCategory.OTHER, null, "Fotky", LatLng(50.08, 14.42), photos.toList())

    @Test
    fun photosAreScaledTurnedUprightAndSmallAndAFailedUploadStillSends() = runBlocking {
        val repo = GlobalContext.get().get<Repo>()
        val before = api.files.size
        assertTrue(repo.sendSurvey(form(photo(3000, 1500), photo(1500, 3000))) is ResultWrapper.Success)
        val uploaded = api.files.values.drop(before).map { it.bytes }
        assertTrue(uploaded.all { it.size < 1024 * 1024 })
        val bitmaps = uploaded.map { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 3000x1500 scales by min(1920/3000, 1080/1500) = 0.64 to 1920x960. A 180-degree turn
        // keeps 1500x3000 as it is, and min(1920/1500, 1080/3000) = 0.36 gives 540x1080.
        assertEquals(listOf(1920 to 960, 540 to 1080), bitmaps.map { it.width to it.height })
        // Upright: the red corner, stored top left upside down, is now bottom right.
        bitmaps.forEach { bitmap ->
            val corner = bitmap.getPixel(bitmap.width * 7 / 8, bitmap.height * 7 / 8)
            // The probe at seven eighths of width and height falls inside the bottom-right
            // quarter, where the red block lands after a half turn. The loose thresholds allow for
            // JPEG and scaling blur.
            assertTrue(Color.red(corner) > 200 && Color.green(corner) < 60 && Color.blue(corner) < 60)
        }
        // File ids are expected to run on from the earlier count, in the order the photos were
        // given.
        assertEquals(listOf(before + 1, before + 2), api.surveys.last().fileIds)

        // The anonymous ZmentetoApi delegates every call to the Koin instance except saveNewFile,
        // which throws IOException.
        val failingUpload = Repo(object : ZmentetoApi by GlobalContext.get().get() {
            override suspend fun saveNewFile(files: ArrayList<MultipartBody.Part>): List<SaveNewFileResponse> = throw IOException("upload failed")
        })
        assertTrue(failingUpload.sendSurvey(form(photo(300, 200))) is ResultWrapper.Success)
        assertEquals(emptyList<Int>(), api.surveys.last().fileIds)
    }
}
