/*
 * Drives MainActivity through Robolectric along the whole new-complaint flow: choosing a category,
 * taking or picking photos and marking them on the review screen, choosing a spot on the map,
 * filling and checking the form, and sending it through StandIns.api. Each test calls start()
 * first to build a new activity. The private helpers then press views by id, feed camera and
 * gallery results back through the activity's shadow, and drag views with synthetic touches.
 * Assertions read the navigation destination through at and the shared BasicFormViewModel through
 * form. They check what reached the api by comparing the sizes of its surveys and files lists
 * before and after a send.
 */
package cz.dalmenex.zmenteto.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import cz.dalmenex.zmenteto.AppTest
import cz.dalmenex.zmenteto.MainActivity
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.StandIns
import cz.dalmenex.zmenteto.repo.model.InternalCategory
import cz.dalmenex.zmenteto.ui.new_complaint.basic_form.BasicFormViewModel
import cz.dalmenex.zmenteto.ui.new_complaint.basic_form.CustomEditImageView
import cz.dalmenex.zmenteto.ui.new_complaint.basic_form.LocationSelectionFragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A new complaint from the category grid to the send status, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class NewComplaintTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * nav, at and form are getters, not stored values, so each read looks them up again. They
     * follow the activity that the latest start() built and the destination shown at that moment.
     */
    private val nav get() = activity.findViewById<View>(R.id.nav_host_fragment).findNavController()
    private val at get() = nav.currentDestination!!.id
    /**
     * Resolved from the activity through Koin, so the test reads the same BasicFormViewModel that
     * the form screens write into.
     */
    private val form get() = activity.getViewModel<BasicFormViewModel>()
    private val api = StandIns.api

    private fun start() {
        // FileProvider keeps the first test's files folder in a static cache; each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // setup() takes the activity through create, start and resume, so its views and navigation
        // host exist before any helper looks them up.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Keeps the reviewed photo and waits for the capture screen, once the photo is saved. */
    private fun plus() {
        click(R.id.plus)
        // The click starts the photo save, and the return to the capture screen is waited for
        // rather than checked right after it.
        waitFor { at == R.id.pictureCaptureFragment }
    }

    private fun openCategory(position: Int) {
        // A view holder exists only for a position that is already laid out. The class qualifiers
        // give a tall screen, and a position off screen would make the !! throw.
        view<RecyclerView>(R.id.categories).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * A plain 400 by 300 image in one colour, compressed as JPEG at quality 90. It is blue by
     * default, so a marking drawn over its centre shows up as a drop in the blue channel.
     */
    private fun jpeg(color: Int = Color.BLUE) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Takes a photo as the camera app would; returns the photo's file as the review got it. */
    private fun takePhoto(resultCode: Int = Activity.RESULT_OK): File {
        click(R.id.take_photo)
        // The take_photo click starts the camera intent for a result. nextStartedActivityForResult
        // takes it off the shadow's queue, so each call sees only its own intent.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        val output = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The bytes are written to the EXTRA_OUTPUT uri before the result arrives, so the review
        // screen finds a real file. With RESULT_CANCELED the tests expect this file to be gone
        // afterwards.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(jpeg()) }
        shadowOf(activity).receiveResult(started, resultCode, null)
        idle()
        // The file is rebuilt from the uri's last segment under filesDir/photos, so callers can
        // check its existence, length and pixels.
        return File(activity.filesDir, "photos/" + output.lastPathSegment)
    }

    /**
     * The review screen gets its photo as the "uri" argument of the current back stack entry.
     */
    private fun reviewed(): Uri = nav.currentBackStackEntry!!.arguments!!.getParcelable("uri")!!

    private fun swipe(target: View, dx: Float, dy: Float) {
        // Events go straight to the view's dispatchTouchEvent, so coordinates are relative to the
        // view and start at its centre.
        val (x, y) = target.width / 2f to target.height / 2f
        val t = SystemClock.uptimeMillis()
        // The events are a press at the centre, a move halfway, a move to the full offset and a
        // release there, all with the same time t. For example, dx = -120 and dy = 80 from a
        // centre of (200, 300) goes through (140, 340) to (80, 380).
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEach { (action, f) -> target.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + dx * f, y + dy * f, 0)) }
        idle()
    }

    /** Drags the map to another spot and confirms it, landing on the form. */
    private fun pickSpot(): LatLng {
        // The target is read before confirm, because confirm leaves the selection screen that
        // mapTarget needs.
        swipe(view<MapView>(R.id.mapView), -120f, 80f)
        val spot = mapTarget()
        click(R.id.confirm)
        return spot
    }

    /**
     * The map is reached through the nav host's primary navigation fragment. This works only while
     * LocationSelectionFragment is the current destination and its map exists; otherwise the cast
     * or the !! throws.
     */
    private fun mapTarget(): LatLng =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
            .primaryNavigationFragment as LocationSelectionFragment).googleMap!!.cameraPosition.target

    private fun giveAddress(vararg lines: String) {
        // The geocoder is private in BasicFormViewModel, so it is read by reflection. Its shadow
        // then answers reverse lookups with one Address that has the given lines in order.
        val geocoder = BasicFormViewModel::class.java.getDeclaredField("geocoder").apply { isAccessible = true }.get(form)
        shadowOf(geocoder as Geocoder).setFromLocation(listOf(Address(Locale("cs")).apply {
            lines.forEachIndexed { i, line -> setAddressLine(i, line) }
        }))
    }

    private fun type(text: String) {
        // setText reaches the field's listeners as typing would, and the error state and hint
        // dialog below react to it.
        view<EditText>(R.id.descField).setText(text)
        idle()
    }

    /** Category, no photo, a spot on the map and a description: the form ready to send. */
    private fun fillForm(description: String) {
        // Position 3 opens the capture screen, as the lighting category does in the other tests.
        // Skipping the photo then goes straight to location selection.
        openCategory(3)
        click(R.id.skip_photo)
        pickSpot()
        type(description)
    }

    /**
     * Sign-in starts from My complaints after the browser is installed. The two waits on
     * notLogged, first visible and then gone, bracket the sign-in answer before the test returns
     * to the new-complaint tab.
     */
    private fun signIn(email: String) {
        installBrowser(activity)
        click(R.id.navigation_my_complaints)
        waitFor { view<View>(R.id.notLogged)?.visibility == View.VISIBLE }
        click(R.id.login)
        answerSignIn(activity, email)
        waitFor { view<View>(R.id.notLogged)?.visibility == View.GONE }
        click(R.id.navigation_new_complaint)
    }

    private fun back() {
        // Goes through the dispatcher, so fragment back callbacks run as they would for the system
        // back button.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    @Test
    fun categoryGridOpensCaptureOrOfficeSelection() {
        start()
        // Position 5 opens office selection instead of capture. back() returns to the grid so
        // another category can be opened.
        openCategory(5)
        assertEquals(R.id.officeSurveyFragment, at)
        back()
        openCategory(1)
        assertEquals(R.id.pictureCaptureFragment, at)
        // The category is set in the form as soon as it opens, before any photo is taken.
        assertEquals(InternalCategory.ROAD_AND_PAVEMENTS, form.categoryValue)
    }

    @Test
    fun capturesFromCameraAndGalleryOrSkips() {
        start()
        openCategory(3)
        assertEquals(InternalCategory.LIGHTING, form.category.value)

        // A cancelled capture leaves no file and keeps the capture screen, so the next takePhoto
        // starts from the same place.
        val cancelled = takePhoto(Activity.RESULT_CANCELED)
        assertFalse(cancelled.exists())
        assertEquals(R.id.pictureCaptureFragment, at)

        val photo = takePhoto()
        assertEquals(R.id.pictureReviewFragment, at)
        assertEquals(Uri.fromFile(photo), reviewed())
        assertTrue(photo.length() > 0)
        back()

        // The gallery file is red, so its bytes differ from a camera photo's. The app must copy it
        // byte for byte into filesDir/photos rather than keep the cache uri.
        val picked = File(activity.cacheDir, "gallery.jpg").apply { writeBytes(jpeg(Color.RED)) }
        click(R.id.pick_photo)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        // ACTION_GET_CONTENT answers with the picked uri in the result's data, not in an extra.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        assertEquals(R.id.pictureReviewFragment, at)
        val copy = reviewed().toFile()
        assertEquals(File(activity.filesDir, "photos"), copy.parentFile)
        assertTrue(copy.readBytes().contentEquals(picked.readBytes()))
        back()

        click(R.id.skip_photo)
        assertEquals(R.id.locationSelectionFragment, at)
    }

    @Test
    fun reviewMarksUndoesConfirmsAddsAndCancels() {
        start()
        openCategory(0)
        val kept = takePhoto()
        val keptImage = view<CustomEditImageView>(R.id.image)
        // The centre of the bitmap being edited, in bitmap pixels. The swipes below start at the
        // view's centre and run a quarter of its width to the right, and the assertions expect the
        // stroke to cover this pixel.
        val (cx, cy) = keptImage.alteredBitmap.width / 2 to keptImage.alteredBitmap.height / 2
        click(R.id.marker)
        swipe(keptImage, keptImage.width / 4f, 0f)
        plus()
        // plus() adds the reviewed photo to the form before going back to capture.
        assertEquals(1, form.photoUris.value!!.size)
        // The marking drawn before "plus" is kept in the photo too.
        assertTrue(Color.blue(BitmapFactory.decodeFile(kept.path).getPixel(cx, cy)) < 100)

        val discarded = takePhoto()
        // Cancel on review deletes that photo's file, returns to capture and leaves the count at
        // one.
        click(R.id.cancel)
        assertFalse(discarded.exists())
        assertEquals(R.id.pictureCaptureFragment, at)
        assertEquals(1, form.photoUris.value!!.size)

        // Three more photos kept with plus make four. On the fifth review plus is hidden, and
        // confirm below still adds that photo, giving 5.
        repeat(3) { takePhoto(); assertTrue(shown(R.id.plus)); plus() }
        val photo = takePhoto()
        assertFalse(shown(R.id.plus))

        val image = view<CustomEditImageView>(R.id.image)
        val original = image.alteredBitmap.getPixel(cx, cy)
        // Marker mode swaps the marker button for undo.
        click(R.id.marker)
        assertFalse(shown(R.id.marker))
        assertTrue(shown(R.id.undo))
        swipe(image, image.width / 4f, 0f)
        assertNotEquals(original, image.alteredBitmap.getPixel(cx, cy))
        click(R.id.undo)
        // Undo must restore the exact pixel value, not just a similar colour.
        assertEquals(original, image.alteredBitmap.getPixel(cx, cy))

        // A second stroke after undo is drawn again, and confirm saves it into the file. The saved
        // centre pixel must then have lost its blue.
        swipe(image, image.width / 4f, 0f)
        click(R.id.confirm)
        waitFor { at == R.id.locationSelectionFragment }
        assertEquals(5, form.photoUris.value!!.size)
        // The confirmed photo is appended last.
        assertEquals(Uri.fromFile(photo), form.photoUris.value!!.last())
        val saved = BitmapFactory.decodeFile(photo.path).getPixel(cx, cy)
        assertTrue(Color.blue(saved) < 100)
    }

    @Test
    fun locationFromDeviceOrDragWithAddress() {
        val app = RuntimeEnvironment.getApplication()
        // The permission and a GPS fix are set up before start(), so the location screen can find
        // the device position when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.0874; longitude = 14.4213; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).run {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(here)
        }
        start()
        openCategory(4)
        click(R.id.skip_photo)
        // The test waits until my_location is shown before any drag.
        waitFor { shown(R.id.my_location) }
        // A 200-pixel drag to the right moves the camera's longitude away from the fix.
        // my_location must then bring the target back to exactly the fix.
        swipe(view<MapView>(R.id.mapView), 200f, 0f)
        assertNotEquals(here.longitude, mapTarget().longitude, 1e-6)
        click(R.id.my_location)
        assertEquals(LatLng(here.latitude, here.longitude), mapTarget())

        // The location screen shows these lines joined with ", ".
        giveAddress("Staroměstské náměstí 1", "Praha 1")
        swipe(view<MapView>(R.id.mapView), -120f, 80f)
        val spot = mapTarget()
        // A pause keeps the spot that the drag chose.
        controller.pause().resume()
        idle()
        assertEquals(spot, mapTarget())
        // The address arrives later, so it is waited for. Coordinates show six decimals; for
        // example, a latitude of 50.0874 shows as 50.087400.
        waitFor { view<TextView>(R.id.location_address).text.toString() == "Staroměstské náměstí 1, Praha 1" }
        assertEquals("%.6f, %.6f".format(spot.latitude, spot.longitude), view<TextView>(R.id.location_coordinates).text.toString())
        click(R.id.confirm)
        assertEquals(R.id.basicFormFragment, at)
        // The confirmed spot equals the camera target read before confirm.
        assertEquals(spot, form.selectedLocationValue)

        val formEntry = nav.currentBackStackEntry
        // Tapping the location area on the form reopens selection at the spot already chosen.
        view<View>(R.id.location_layer).performClick()
        idle()
        assertEquals(R.id.locationSelectionFragment, at)
        assertEquals(spot, mapTarget())
        val other = pickSpot()
        // Confirming a new spot returns to the same form entry instead of pushing another one, and
        // replaces the stored spot.
        assertSame(formEntry, nav.currentBackStackEntry)
        assertEquals(other, form.selectedLocationValue)
    }

    @Test
    fun formShowsCategoryPhotosLocationAndChecksDescription() {
        start()
        openCategory(3)
        takePhoto()
        click(R.id.confirm)
        waitFor { at == R.id.locationSelectionFragment }
        giveAddress("Staroměstské náměstí 1")
        val spot = pickSpot()
        assertEquals(R.id.basicFormFragment, at)
        assertEquals("Osvětlení", view<TextView>(R.id.subjectEditText).text.toString())
        // On the form, the address's first line sits above the six-decimal coordinates, separated
        // by a newline.
        waitFor { view<TextView>(R.id.location).text.toString() == "Staroměstské náměstí 1\n%.6f, %.6f".format(spot.latitude, spot.longitude) }
        val photos = view<RecyclerView>(R.id.photos)
        // One photo plus one more child. That child, at position 1, opens the capture screen when
        // clicked further down.
        assertEquals(2, photos.childCount)
        // Thumbnails load later, so the drawable is waited for.
        waitFor { (photos.getChildAt(0) as ImageView).drawable != null }

        // Empty, send is dimmed yet still answers a tap, with the error; blank text gets it too.
        val sent = api.surveys.size
        assertEquals(128, view<View>(R.id.send).background.alpha)
        touch(view(R.id.send))
        assertTrue(shown(R.id.descSurveyErr))
        type("Pod lampou stojí kolo ")
        // This description brings up a hint dialog, and clicking its text closes it.
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(hint.isShowing)
        assertEquals("Prosíme, nezapomeňte vyfotit QR kód na řídítkách", hint.findViewById<TextView>(R.id.alert_text).text.toString())
        hint.findViewById<TextView>(R.id.alert_text).performClick()
        type("Pod lampou stojí kolo a další kolo ")
        // Typing more to the same description opens no new dialog: the latest one is still the
        // same and stays hidden.
        assertSame(hint, ShadowDialog.getLatestDialog())
        assertFalse(hint.isShowing)

        // Blank text hides the error and raises send to full alpha. A tap on send still shows the
        // error, stays on the form and sends nothing.
        type("   ")
        assertFalse(shown(R.id.descSurveyErr))
        assertEquals(255, view<View>(R.id.send).background.alpha)
        touch(view(R.id.send))
        assertTrue(shown(R.id.descSurveyErr))
        assertEquals(R.id.basicFormFragment, at)
        assertEquals(sent, api.surveys.size)

        // The child after the photo opens capture. A new confirmed photo returns to the form with
        // three children.
        photos.getChildAt(1).performClick()
        idle()
        assertEquals(R.id.pictureCaptureFragment, at)
        takePhoto()
        click(R.id.confirm)
        waitFor { at == R.id.basicFormFragment }
        assertEquals(3, view<RecyclerView>(R.id.photos).childCount)

        view<View>(R.id.location_layer).performClick()
        idle()
        assertEquals(R.id.locationSelectionFragment, at)
        // nav_back leaves selection and returns to the form, where the description is typed.
        click(R.id.nav_back)
        type("Nesvítí lampa")
        touch(view(R.id.send))
        // A valid form from a signed-out user goes to the login offer, not straight to sending.
        assertEquals(R.id.pidLitackaLoginOfferFragment, at)
    }

    @Test
    fun bigPreviewShowsAndDeletesPhoto() {
        start()
        openCategory(0)
        val first = takePhoto()
        plus()
        val second = takePhoto()
        click(R.id.confirm)
        waitFor { at == R.id.locationSelectionFragment }
        pickSpot()
        // Child 0 is the first photo, and clicking it opens the big preview.
        view<RecyclerView>(R.id.photos).getChildAt(0).performClick()
        idle()
        assertEquals(R.id.pictureBigPreviewFragment, at)
        waitFor { view<ImageView>(R.id.photo).drawable != null }

        // Delete returns to the form. It removes both the first file and its uri, leaving the
        // second photo plus one more child.
        click(R.id.delete)
        assertEquals(R.id.basicFormFragment, at)
        assertFalse(first.exists())
        assertEquals(listOf(Uri.fromFile(second)), form.photoUris.value)
        assertEquals(2, view<RecyclerView>(R.id.photos).childCount)
    }

    @Test
    fun loginOfferSendsAnonymouslyOrAfterSignIn() {
        start()
        installBrowser(activity)
        fillForm("Rozbitá lampa")
        click(R.id.send)
        assertEquals(R.id.pidLitackaLoginOfferFragment, at)
        // The count is taken here, so the failed sign-in below must add no survey before the
        // anonymous send adds one.
        val sent = api.surveys.size
        click(R.id.login)
        // A null answer is a failed sign-in: a snackbar shows and the offer stays open.
        answerSignIn(activity, null)
        waitFor { view<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(R.id.pidLitackaLoginOfferFragment, at)

        click(R.id.anonymous)
        assertEquals(R.id.basicFormSendStatusFragment, at)
        waitFor { shown(R.id.successText) }
        assertEquals(sent + 1, api.surveys.size)
        api.surveys.last().run {
            assertEquals("app", client)
            assertEquals("anonymous@app.example", email)
            assertEquals("Rozbitá lampa", description)
        }

        // add_yet_another_complaint leads back to the grid, so fillForm can start over.
        click(R.id.add_yet_another_complaint)
        fillForm("Lampa bliká")
        click(R.id.send)
        click(R.id.login)
        // Signing in from the offer sends the complaint with the signed-in email.
        answerSignIn(activity, "petr@example.cz")
        waitFor { at == R.id.basicFormSendStatusFragment && shown(R.id.successText) }
        api.surveys.last().run {
            assertEquals("petr@example.cz", email)
            assertEquals("Lampa bliká", description)
        }
    }

    @Test
    fun sendStatusShowsLoadingSuccessAndErrorsWithRetry() {
        start()
        signIn("jana@example.cz")
        openCategory(3)
        takePhoto()
        click(R.id.confirm)
        waitFor { at == R.id.locationSelectionFragment }
        val spot = pickSpot()
        type("Nesvítí lampa v Dejvicích")
        // The one photo sent here is expected to get the id files + 1, one past the count before
        // sending.
        val files = api.files.size
        // The click and the loading check run while this thread holds the api's monitor. Only
        // after the block is success awaited.
        synchronized(api) {
            click(R.id.send)
            assertEquals(R.id.basicFormSendStatusFragment, at)
            assertTrue(shown(R.id.loadingText))
        }
        waitFor { shown(R.id.successText) }
        assertFalse(shown(R.id.loadingText))
        api.surveys.last().run {
            assertEquals(84, subcategoryId)
            assertEquals("Nesvítí lampa v Dejvicích", description)
            assertEquals(spot, LatLng(latitude, longitude))
            // fileIds lists only the uploaded photo.
            assertEquals(listOf(files + 1), fileIds)
            assertEquals("jana@example.cz", email)
        }
        click(R.id.add_yet_another_complaint)
        assertEquals(R.id.navigation_new_complaint, at)

        openCategory(4)
        takePhoto()
        assertTrue(shown(R.id.plus))
        click(R.id.confirm)
        waitFor { at == R.id.locationSelectionFragment }
        pickSpot()
        assertEquals(2, view<RecyclerView>(R.id.photos).childCount)
        type("Druhá lampa")
        val sent = api.surveys.size
        // failWith makes the send fail with that HTTP status, and the error screen shows the
        // status as its number.
        api.failWith = 500
        click(R.id.send)
        waitFor { shown(R.id.httpErrorTitle) }
        assertEquals("500", view<TextView>(R.id.httpErrorDesc).text.toString())
        api.failWith = null
        // offline leads to the network error screen. Each try-again resends the same complaint,
        // which is stored only once, after the last retry.
        api.offline = true
        click(R.id.httpErrorTryAgain)
        waitFor { shown(R.id.networkErrorTitle) }
        api.offline = false
        click(R.id.networkErrorTryAgain)
        waitFor { shown(R.id.successText) }
        assertEquals(sent + 1, api.surveys.size)
        assertEquals("Druhá lampa", api.surveys.last().description)
        click(R.id.my_complaints)
        assertEquals(R.id.navigation_my_complaints, at)
        // The statuses reach its legend here; the test ends after that, not during the next one.
        waitFor { view<RecyclerView>(R.id.legendStates).adapter!!.itemCount > 0 }
    }
}
