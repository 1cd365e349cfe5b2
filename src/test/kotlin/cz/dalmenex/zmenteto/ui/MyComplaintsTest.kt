package cz.dalmenex.zmenteto.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import cz.dalmenex.zmenteto.AppTest
import cz.dalmenex.zmenteto.MainActivity
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.StandIns
import cz.dalmenex.zmenteto.ui.my_complaints.MySurveyDetailViewModel
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ZmentetoApiServer

/** My complaints, signed in through the sign-in stand-in, with surveys made at the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyComplaintsTest : AppTest() {
    /**
     * Set by signIn, so every helper that reads views needs signIn, directly or through
     * openDetail, to have run first.
     */
    private lateinit var activity: Activity
    /**
     * The type parameter lets each call pick its view type. A nullable T such as TextView? lets
     * waitFor poll for a view that may not exist yet.
     */
    private fun <T : View?> v(id: Int): T = activity.findViewById(id)
    private val nav get() = v<View>(R.id.nav_host_fragment).findNavController()
    /**
     * Nullable and looked up on every read, because recyclerView is absent while another screen
     * shows. The detail screen's history uses the same id.
     */
    private val list: RecyclerView? get() = activity.findViewById(R.id.recyclerView)

    private fun signIn(email: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        installBrowser(activity)
        // The app starts signed out, so My complaints shows the notLogged panel. login then starts
        // AppAuth, whose browser intent resolves only because installBrowser ran, and answerSignIn
        // picks that intent up.
        v<View>(R.id.navigation_my_complaints).performClick()
        waitFor { v<View>(R.id.notLogged).visibility == View.VISIBLE }
        v<View>(R.id.login).performClick()
        answerSignIn(activity, email)
    }

    /** Uploads a small PNG of the colour as the app's photo upload would, and returns its file id. */
    private fun upload(color: Int): Int {
        // A 4x4 image filled with one colour, so any pixel of it, once drawn, carries that
        // colour's hue.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("files", "photo.png", png.toRequestBody("image/png".toMediaType())).build()
        OkHttpClient().newCall(Request.Builder().url(StandIns.api.server.url("/survey-management/files"))
            .header("Authorization", "Bearer ${StandIns.API_TOKEN}").post(body).build()).execute().close()
        return StandIns.api.files.keys.last()
    }

    /** The user whose token the last request for an uploaded file carried. */
    private fun userOfLastFileRequest() = generateSequence { StandIns.api.server.takeRequest(0, TimeUnit.SECONDS) }
        .last { it.path!!.startsWith("/files/") }.getHeader("Authorization")!!.removePrefix("Bearer").trim().let(StandIns.signIn::emailForToken)

    /**
     * Pulls the list down with a finger. Robolectric draws no frames, so the spinner's settle
     * animation, which ends in the refresh listener, never ends: the listener is called in its place.
     */
    private fun pull(layout: SwipeRefreshLayout) {
        val x = layout.width / 2f
        // The drag runs from y 10 to 600 before release, far enough for the layout to enter its
        // refreshing state.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
            .forEach { (action, y) -> layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        // This proves the gesture itself reached refreshing before the listener is invoked by
        // reflection.
        assertTrue(layout.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The default is evaluated at each call, so rows() sees the current list. Only attached
     * children are returned.
     */
    private fun rows(of: RecyclerView? = list) = (0 until of!!.childCount).map { of.getChildAt(it) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Hue in degrees from 0 to 360: red is 0 and blue is 240, which the photo assertions compare
     * within 5.
     */
    private fun hue(colour: Int) = FloatArray(3).also { Color.colorToHSV(colour, it) }[0]
    private fun hue(hex: String) = hue(Color.parseColor(hex))

    /** The hue of a status icon's ring, left of its white middle, where the status colour starts. */
    private fun ringHue(icon: Bitmap) = hue(icon.getPixel(icon.width / 8, icon.height / 2))

    /** The hue in the middle of an image as drawn, once its crossfade is over. */
    private fun ImageView.centreHue(): Float {
        // One second of looper time lets the image's crossfade finish before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Drawn at the view's laid-out size, so the view must already be measured; createBitmap
        // rejects a zero size.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
        return hue(bitmap.getPixel(width / 2, height / 2))
    }

    /** The legend's item at the position, scrolled into view. */
    private fun legendItem(position: Int): View {
        val legend = v<RecyclerView>(R.id.legendStates)
        // An off-screen position may have no view holder. Scrolling and then idling binds it;
        // without that, findViewHolderForAdapterPosition returns null and the !! throws.
        legend.scrollToPosition(position)
        idle()
        return legend.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapLegend(position: Int) {
        legendItem(position).performClick()
        idle()
    }

    private fun MapView.map(): GoogleMap {
        var map: GoogleMap? = null
        // The callback may run later on the main looper. idle gives it that chance, and the !!
        // fails if it still has not run.
        getMapAsync { map = it }
        idle()
        return map!!
    }

    /** Taps the map view where it shows the position, by the stand-in's linear scale. */
    private fun tap(view: MapView, map: GoogleMap, at: LatLng) {
        // Degrees per pixel, for a world 256 pixels wide at zoom 0 that doubles with each level.
        // At zoom 10 that is 360 / 262144, about 0.00137.
        val scale = 360.0 / (256.0 * 2.0.pow(map.cameraPosition.zoom.toDouble()))
        // Degree offsets from the camera target become pixel offsets from the view's centre.
        // Latitude is subtracted because screen y grows downward.
        val x = view.width / 2 + (at.longitude - map.cameraPosition.target.longitude) / scale
        val y = view.height / 2 - (at.latitude - map.cameraPosition.target.latitude) / scale
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x.toFloat(), y.toFloat(), 0)) }
        // Idling for a second lets the bottom sheet's state change settle before callers assert on
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Signs in with one survey of two photos (red, then blue), moved on to "V řešení", and opens its detail. */
    private fun openDetail(email: String): ZmentetoApiServer.StoredSurvey {
        // Category 83 is the one the detail test expects to read Úklid a zeleň.
        val survey = StandIns.api.addSurvey(email, 83, "Přeplněný koš", 50.09, 14.41, fileIds = listOf(upload(Color.RED), upload(Color.BLUE)))
        Thread.sleep(5) // the office moves it on later
        StandIns.api.setStatus(survey.id, 2)
        signIn(email)
        // This email has only this survey, so the single row is its row.
        waitFor { list?.childCount == 1 }
        rows().single().performClick()
        // Waiting for the registration number, and not just for the view, ensures the detail has
        // bound this survey's data.
        waitFor { v<TextView?>(R.id.surveyRegNum)?.text == survey.regNum }
        return survey
    }

    @Test
    fun listsSurveysRefreshesAndOpensDetail() {
        signIn("list@example.cz")
        // A fresh email has no surveys, so the empty text shows first.
        waitFor { v<View>(R.id.emptyText).isShown }
        // Added after the first load, so it can only appear once the list reloads.
        StandIns.api.addSurvey("list@example.cz", 84, "Nesvítí lampa", 50.1, 14.39, fileIds = listOf(upload(Color.RED)))
        v<View>(R.id.addSurvey).performClick()
        idle()
        assertEquals(R.id.navigation_new_complaint, nav.currentDestination!!.id)
        assertTrue(v<View>(R.id.categories).isShown)
        Thread.sleep(2100) // the list reloads on return only once its last load is older than 2 s
        v<View>(R.id.navigation_my_complaints).performClick()
        waitFor { list?.childCount == 1 }
        val row = rows().single()
        assertEquals("Osvětlení", row.text(R.id.title))
        assertEquals("Nesvítí lampa", row.text(R.id.description))
        // Category 84 reads Osvětlení, and a survey never moved on carries the #1E88E5 ring,
        // compared by hue within 5 degrees.
        assertEquals(hue("#1E88E5"), ringHue((row.findViewById<ImageView>(R.id.stateColor).drawable as BitmapDrawable).bitmap), 5f)
        waitFor { row.findViewById<ImageView>(R.id.previewImage).drawable != null }
        // Hue 0 is the red photo uploaded with this survey.
        assertEquals(0f, row.findViewById<ImageView>(R.id.previewImage).centreHue(), 5f)
        // The preview was fetched with this user's own access token.
        assertEquals("list@example.cz", userOfLastFileRequest())

        val second = StandIns.api.addSurvey("list@example.cz", 74, "Rozbitá zastávka", 50.08, 14.42)
        // v infers SwipeRefreshLayout from pull's parameter type.
        pull(v(R.id.swipeRefresh))
        waitFor { list?.childCount == 2 }
        // The survey added last appears second. Category 74 reads Veřejná doprava.
        assertEquals("Veřejná doprava", rows()[1].text(R.id.title))
        // A failed refresh shows the error and ends the spinner.
        StandIns.api.offline = true
        pull(v(R.id.swipeRefresh))
        waitFor { v<View>(R.id.networkErrorTitle).visibility == View.VISIBLE }
        assertFalse(v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        // Back online before opening the detail, so its load succeeds; stopApp also resets this
        // after each test.
        StandIns.api.offline = false
        rows()[1].performClick()
        idle()
        assertEquals(R.id.mySurveyDetailFragment, nav.currentDestination!!.id)
        // The detail receives the survey's id as a string argument named surveyId.
        assertEquals(second.id.toString(), nav.currentBackStackEntry!!.arguments!!.getString("surveyId"))
    }

    @Test
    fun legendFiltersTheList() {
        StandIns.api.addSurvey("legend@example.cz", 84, "Nesvítí lampa", 50.1, 14.39)
        // After this status change, the legend's second entry, V řešení, is expected to leave only
        // this survey.
        StandIns.api.addSurvey("legend@example.cz", 83, "Přeplněný koš", 50.09, 14.41).also { StandIns.api.setStatus(it.id, 3) }
        signIn("legend@example.cz")
        waitFor { list?.childCount == 2 }
        // Each position is scrolled into view before its label is read, since the legend need not
        // bind every item at once.
        val names = (0 until v<RecyclerView>(R.id.legendStates).adapter!!.itemCount).map { legendItem(it).text(R.id.stateDescr) }
        assertEquals(listOf("Přijato", "V řešení", "Vyřešeno", "Zamítnuto"), names)

        tapLegend(1)
        waitFor { list?.childCount == 1 }
        assertEquals("Přeplněný koš", rows().single().text(R.id.description))
        // Only the chosen legend entry is drawn in bold.
        assertEquals(listOf(false, true), (0..1).map { legendItem(it).findViewById<TextView>(R.id.stateDescr).typeface.isBold })

        tapLegend(1)
        // Tapping entry 1 again and then Zamítnuto leaves a filter that matches neither survey, so
        // the empty-filter panel appears.
        tapLegend(3)
        waitFor { v<View>(R.id.clearFilter).isShown }
        assertEquals("Žádný podnět není ve stavu zamítnuto.", v<TextView>(R.id.subtitleEmptyFilter).text.toString())
        v<View>(R.id.clearFilter).performClick()
        waitFor { list?.childCount == 2 }
        // clearFilter brings both rows back and unbolds the entry.
        assertFalse(legendItem(3).findViewById<TextView>(R.id.stateDescr).typeface.isBold)
    }

    @Test
    fun mapShowsFilteredSurveysAndPreviewsThem() {
        StandIns.api.addSurvey("map@example.cz", 84, "Nesvítí lampa", 50.05, 14.30)
        val solving = StandIns.api.addSurvey("map@example.cz", 83, "Přeplněný koš", 50.15, 14.60).also { StandIns.api.setStatus(it.id, 2) }
        signIn("map@example.cz")
        waitFor { list?.childCount == 2 }
        val pager = v<ViewPager>(R.id.viewPager)
        // The drag from x 300 to -100 is expected to leave the pager on page 0, so only the map
        // and list buttons change its page.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to -100f, MotionEvent.ACTION_UP to -100f)
            .forEach { (action, x) -> pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0)) }
        idle()
        assertEquals(0, pager.currentItem)
        v<View>(R.id.map).performClick()
        idle()
        assertEquals(1, pager.currentItem)
        v<View>(R.id.list).performClick()
        idle()
        assertEquals(0, pager.currentItem)
        v<View>(R.id.map).performClick()
        idle()

        val mapView = v<MapView>(R.id.mapView)
        val map = mapView.map()
        // Markers are added once the surveys reach the map, so their count is waited for rather
        // than read at once.
        waitFor { map.markers.size == 2 }
        assertEquals(listOf(LatLng(50.05, 14.30), LatLng(50.15, 14.60)), map.markers.map { it.position })
        assertEquals(hue("#1E88E5"), ringHue(map.markers[0].icon!!.bitmap!!), 5f)
        // The survey moved to status 2 carries the #FB8C00 ring.
        assertEquals(hue("#FB8C00"), ringHue(map.markers[1].icon!!.bitmap!!), 5f)
        // The camera target is the midpoint of the two markers: latitude (50.05 + 50.15) / 2 =
        // 50.10 and longitude (14.30 + 14.60) / 2 = 14.45.
        assertEquals(50.10, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(14.45, map.cameraPosition.target.longitude, 1e-9)

        tapLegend(1)
        // The legend filter also drops the other survey's marker.
        waitFor { map.markers.size == 1 }
        val sheet = BottomSheetBehavior.from(v<View>(R.id.surveyPeekBottomSheet))
        // Tapping the remaining marker expands the peek sheet with that survey's text.
        tap(mapView, map, LatLng(50.15, 14.60))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals("Přeplněný koš", v<View>(R.id.surveyPeekBottomSheet).text(R.id.description))
        // A tap at the camera target must hide the sheet, so the target must not fall on the
        // remaining marker.
        tap(mapView, map, map.cameraPosition.target)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        tap(mapView, map, LatLng(50.15, 14.60))
        // The marker is tapped again first so the sheet, and its detail button, are showing.
        v<View>(R.id.detail).performClick()
        idle()
        assertEquals(solving.id.toString(), nav.currentBackStackEntry!!.arguments!!.getString("surveyId"))
    }

    @Test
    fun detailShowsSurveyHistoryPhotoAndMap() {
        val survey = openDetail("detail@example.cz")
        assertEquals("Úklid a zeleň", v<TextView>(R.id.title).text.toString())
        assertEquals("Přeplněný koš", v<TextView>(R.id.description).text.toString())
        // A history step counts as reached when its row contains a checked view. The lambda
        // rereads the rows on each call.
        val history = { rows(v(R.id.recyclerView)).map { it.text(R.id.stateName) to (it.findViewById<ImageView>(R.id.checked) != null) } }
        waitFor { history().size == 2 }
        // Created as Přijato and then moved to status 2, so only the later step is checked.
        assertEquals(listOf("Přijato" to false, "V řešení" to true), history())
        waitFor { v<ImageView>(R.id.photo).drawable != null }
        // The detail shows the first upload, the red one.
        assertEquals(0f, v<ImageView>(R.id.photo).centreHue(), 5f)
        val map = v<MapView>(R.id.map).map()
        waitFor { map.markers.isNotEmpty() }
        assertEquals(LatLng(50.09, 14.41), map.markers.single().position)

        // A step through a status that the list of statuses lacks is left out of the history.
        StandIns.api.setStatus(survey.id, 6)
        Thread.sleep(5)
        StandIns.api.setStatus(survey.id, 4)
        // The pull reloads the detail. Status 6 is dropped, so three steps remain, and the last,
        // Vyřešeno, is checked.
        pull(v(R.id.swipeRefresh))
        waitFor { history().size == 3 }
        assertEquals("Vyřešeno" to true, history().last())
        v<View>(R.id.photo).performClick()
        idle()
        assertEquals(R.id.mySurveyDetailPhotoGalleryFragment, nav.currentDestination!!.id)
    }

    @Test
    fun galleryShowsAllPhotosAndGoesBack() {
        openDetail("gallery@example.cz")
        v<View>(R.id.photo).performClick()
        idle()
        val photos = { rows(v(R.id.photos)).map { it as ImageView } }
        waitFor { photos().size == 2 && photos().all { it.drawable != null } }
        // Hues 0 and 240 are the red and blue uploads, in upload order.
        assertEquals(listOf(0f, 240f), photos().map { it.centreHue() })
        // The detail's view is gone, and nothing of it still watches the survey.
        assertFalse((activity as ComponentActivity).getViewModel<MySurveyDetailViewModel>().survey.hasObservers())
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // idle lets the back navigation pop the gallery before the destination is checked.
        idle()
        assertEquals(R.id.mySurveyDetailFragment, nav.currentDestination!!.id)
        // Waiting for the title shows that the detail's view was rebuilt and bound again after
        // returning.
        waitFor { v<TextView?>(R.id.title)?.text == "Úklid a zeleň" }
    }
}
