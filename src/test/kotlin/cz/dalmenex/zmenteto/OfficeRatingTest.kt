/*
 * Tests the office rating flow in MainActivity under Robolectric, both through the screens and
 * through OfficeRatingViewModel directly. The UI tests share the activity's view model (vm), move
 * through the nav graph and check the current destination id. The view model tests build their own
 * instance from Koin's global context. StandIns.api supplies the offices and records each sent
 * rating as a map. Its offline flag makes calls fail, which the tests use to reach the network
 * error state and leave it again. Numbers in recorded ratings compare as Doubles.
 */
package cz.dalmenex.zmenteto

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.date.DatePicker
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.karumi.dexter.DexterActivity
import cz.dalmenex.zmenteto.api.data.Question
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.new_complaint.office_survey.OfficeRatingViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import cz.dalmenex.zmenteto.api.data.ZTCustomDateJsonAdapter

/** Office rating from the category grid through office selection, QR, questions and sending. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfficeRatingTest : AppTest() {
    /**
     * Set by openOfficeSelection; each UI test calls that, directly or through openQuestions,
     * before using any helper below.
     */
    private lateinit var activity: MainActivity
    /**
     * Read on every use, so it always reflects the current activity's navigation controller.
     */
    private val nav get() = activity.findViewById<View>(R.id.nav_host_fragment).findNavController()
    /**
     * Activity-scoped, so this is the instance the office rating fragments share through
     * sharedViewModel.
     */
    private val vm get() = activity.getViewModel<OfficeRatingViewModel>()

    /**
     * Typed lookup in the activity's view tree; the caller's type argument decides the cast.
     */
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun tap(id: Int) = v<View>(id).performClick().also { idle() }
    /**
     * Compares drawable constant states, so it checks which drawable resource the background came
     * from rather than object identity.
     */
    private fun bg(id: Int, res: Int) = assertEquals(ContextCompat.getDrawable(activity, res)!!.constantState, v<View>(id).background.constantState)
    /**
     * The latest dialog shown, cast to MaterialDialog; the cast fails if the latest dialog is of
     * another kind.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * Opens a field's list dialog and taps the item at index; that item's view holder must already
     * be laid out.
     */
    private fun pick(field: Int, index: Int) {
        tap(field)
        dialog().getRecyclerView().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }


    /** The device's GPS reports this place. */
    private fun setLocation(lat: Double, lng: Double) {
        // Grants fine location and enables the GPS provider before simulating the fix, so a
        // location request from the app can receive it.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).run {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
        }
    }

    /** A view model of its own, with the offices loaded. */
    private fun loadedViewModel() = OfficeRatingViewModel(RuntimeEnvironment.getApplication(), GlobalContext.get().get()).apply {
        // An empty forever-observer keeps selected active, so it is computed even though no screen
        // observes it.
        selected.observeForever {}
        // Returns only once the offices request has succeeded.
        waitFor { offices.value is ResultWrapper.Success }
    }

    private fun openOfficeSelection() {
        // setup() takes the activity through create, start and resume before the category grid is
        // used.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The sixth tile of the category grid opens office selection, which the following steps
        // expect.
        v<RecyclerView>(R.id.categories).findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        idle()
    }

    @Test
    fun officeSelectionLoadsPicksAndValidates() {
        // The office filled in below is the loaded one nearest to this fix.
        setLocation(50.1046, 14.4477)

        // While offline is set, the offices request fails, so the screen ends on its network
        // error.
        StandIns.api.offline = true
        // Holding the stand-in's lock keeps its answer back while the loading state is checked.
        synchronized(StandIns.api) {
            openOfficeSelection()
            assertTrue(shown(R.id.loading))
        }
        waitFor { shown(R.id.networkError) }
        StandIns.api.offline = false
        // Offline is cleared before Try again, so the retry succeeds.
        tap(R.id.networkErrorTryAgain)
        waitFor { shown(R.id.success) && text(R.id.officeField).isNotEmpty() }
        assertEquals(listOf("Úřad městské části Praha 7", "Občanské průkazy a pasy", "Přepážky dokladů"),
            listOf(text(R.id.officeField), text(R.id.divisionField), text(R.id.departmentField)))

        // An id with a counter after the dash selects department 102 and sets counter 7; the field
        // turns green as valid.
        v<EditText>(R.id.officeIdField).setText("102-7")
        idle()
        assertEquals("Řidičské průkazy", text(R.id.departmentField))
        assertEquals("7", text(R.id.counterField))
        bg(R.id.officeIdField, R.drawable.edittext_background_green)
        // An unknown id resets the field's background but keeps the last valid department.
        v<EditText>(R.id.officeIdField).setText("999")
        idle()
        bg(R.id.officeIdField, R.drawable.edittext_background)
        assertEquals("Řidičské průkazy", text(R.id.departmentField))

        // Picking another office clears the division that was chosen before.
        pick(R.id.officeField, 0)
        assertEquals("Magistrát hl. m. Prahy", text(R.id.officeField))
        assertEquals("", text(R.id.divisionField))
        // Alpha 128 of 255 marks continue as not ready, yet a touch still validates: the missing
        // division turns red and the screen stays.
        assertEquals(128, v<View>(R.id.continueEntry).background.alpha)
        touch(v(R.id.continueEntry))
        bg(R.id.divisionField, R.drawable.edittext_background_red)
        assertEquals(R.id.officeSurveyFragment, nav.currentDestination!!.id)
        pick(R.id.divisionField, 0)
        pick(R.id.departmentField, 1)
        assertEquals(listOf("Odbor dopravních agend", "Řidičské průkazy"), listOf(text(R.id.divisionField), text(R.id.departmentField)))

        // Setting a date in the date-time dialog moves its pager to the time page, item 1.
        tap(R.id.dateTimeField)
        // A date three days back; the field then shows day, month and year without leading zeros,
        // followed by the time as HH:mm.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -3) }
        dialog().findViewById<DatePicker>(R.id.datetimeDatePicker).setDate(day.clone() as Calendar, true)
        idle()
        assertEquals(1, dialog().findViewById<ViewPager>(R.id.dateTimePickerPager).currentItem)
        dialog().findViewById<TimePicker>(R.id.datetimeTimePicker).apply { hour = 9; minute = 5 }
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals("${day.get(Calendar.DAY_OF_MONTH)}. ${day.get(Calendar.MONTH) + 1}. ${day.get(Calendar.YEAR)} 09:05", text(R.id.dateTimeField))

        // Continue returns to full alpha once office, division, department and date are all set,
        // and a touch on it leads to the questions.
        assertEquals(255, v<View>(R.id.continueEntry).background.alpha)
        touch(v(R.id.continueEntry))
        assertEquals(R.id.officeRatingQuestionsFragment, nav.currentDestination!!.id)
    }

    /**
     * Enters id 201 with counter 4, continues, and waits until the first question page is laid
     * out.
     */
    private fun openQuestions() {
        openOfficeSelection()
        waitFor { shown(R.id.success) }
        v<EditText>(R.id.officeIdField).setText("201-4")
        idle()
        tap(R.id.continueEntry)
        waitFor { page() != null }
    }

    /** The question list of the page the pager shows. */
    private fun page() = (v<ViewPager2>(R.id.viewPager).getChildAt(0) as RecyclerView)
        .findViewHolderForAdapterPosition(v<ViewPager2>(R.id.viewPager).currentItem)?.itemView?.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Taps one star of the given row on the current page; that row's holder must be laid out.
     */
    private fun star(row: Int, star: Int) = page()!!.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(star).performClick()

    /**
     * Counts the five star images that show the active drawable. findViewById returns the first
     * match under root, so on a larger root it reads the first star row.
     */
    private fun stars(root: View) = listOf(R.id.oneStar, R.id.twoStar, R.id.threeStar, R.id.fourStar, R.id.fiveStar)
        .count { root.findViewById<ImageView>(it).drawable.constantState == ContextCompat.getDrawable(activity, R.drawable.ic_star_active)!!.constantState }

    @Test
    fun qrScannerReturnsScannedOfficeAndCounter() {
        openOfficeSelection()
        waitFor { shown(R.id.success) }
        // Shadow of the application, used below to check activities and to grant the camera
        // permission.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.checkActivities(true) // as a device: only activities the manifest declares start
        tap(R.id.qrScanner)
        app.checkActivities(false) // the permission dialog is the system's
        // Without the permission the scanner isn't opened yet; instead the tap started Dexter's
        // permission activity.
        assertEquals(R.id.officeSurveyFragment, nav.currentDestination!!.id)
        // Builds that permission activity from the intent the tap started, then answers its
        // request as granted.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        app.grantPermissions(Manifest.permission.CAMERA)
        dexter.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(R.id.QRScannerFragment, nav.currentDestination!!.id)

        val scanner = v<DecoratedBarcodeView>(R.id.barcodeScanner).barcodeView
        // The private resultHandler of BarcodeView, reached by reflection, takes a
        // decode-succeeded message, so a result can be delivered without any camera frame.
        val results = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(scanner) as Handler
        fun scan(text: String) {
            results.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
            idle()
        }
        // A link that parseUrl rejects leaves the scanner open.
        scan("https://example.com/?id=201&desk=4")
        assertEquals(R.id.QRScannerFragment, nav.currentDestination!!.id)
        // An accepted link returns to office selection with its department and counter 4.
        scan("https://qrlink.example/?id=201&desk=4")
        assertEquals(R.id.officeSurveyFragment, nav.currentDestination!!.id)
        assertEquals(listOf("Přepážky dokladů", "4"), listOf(text(R.id.departmentField), text(R.id.counterField)))
        // With the permission now granted, the button opens the scanner directly.
        tap(R.id.qrScanner)
        assertEquals(R.id.QRScannerFragment, nav.currentDestination!!.id)
    }

    @Test
    fun questionPagesStoreStarsAndLeadToFinalQuestion() {
        openQuestions()
        assertEquals("Jak snadno jste našli správnou přepážku?", page()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.question).text)
        // Four stars on the first question are stored as the answer to question 1 and shown as
        // four active stars.
        star(0, R.id.fourStar)
        assertEquals(4, vm.getAnswer(Question(1, ""))!!.value)
        assertEquals(4, stars(page()!!.getChildAt(0)))
        // Next moves the pager on; from the last page it opens the final question instead.
        tap(R.id.next)
        waitFor { v<ViewPager2>(R.id.viewPager).currentItem == 1 && page() != null }
        assertEquals("Jak ochotný byl úředník?", page()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.question).text)
        tap(R.id.next)
        assertEquals(R.id.officeRatingFinalQuestionFragment, nav.currentDestination!!.id)
    }

    @Test
    fun finalQuestionSendsRatingAndReturnsHome() {
        openQuestions()
        // Answers 4 and 5, so the final question shows 4 stars: the average 4.5 is truncated.
        star(0, R.id.fourStar)
        tap(R.id.next)
        waitFor { v<ViewPager2>(R.id.viewPager).currentItem == 1 && page() != null }
        star(0, R.id.fiveStar)
        tap(R.id.next)
        assertEquals(4, stars(activity.window.decorView))
        // The count of ratings sent so far, used to show that the blank attempts below send
        // nothing.
        val sent = StandIns.api.ratings.size
        // Emptied, send is dimmed yet still answers a tap, with the error; blank text gets it too.
        for (blank in listOf("", "  ")) {
            // Typing x first makes setting the blank text a real edit, which hides the error
            // again.
            v<EditText>(R.id.descField).setText("x")
            v<EditText>(R.id.descField).setText(blank)
            assertFalse(shown(R.id.descErr))
            // 128 is the dimmed send button and 255 is full; only empty text dims it.
            assertEquals(if (blank.isEmpty()) 128 else 255, v<View>(R.id.send).background.alpha)
            touch(v(R.id.send))
            assertTrue(shown(R.id.descErr))
            bg(R.id.descField, R.drawable.edittext_background_red)
        }
        assertEquals(sent, StandIns.api.ratings.size)
        assertEquals(R.id.officeRatingFinalQuestionFragment, nav.currentDestination!!.id)

        // The visit date serialised as the request sends it, used to find this rating among all
        // those recorded.
        val visit = ZTCustomDateJsonAdapter().toJsonValue(vm.visitDate.value)
        // The first send fails while offline; the retry after clearing offline succeeds.
        StandIns.api.offline = true
        v<EditText>(R.id.descField).setText("Příjemná obsluha")
        touch(v(R.id.send))
        waitFor { shown(R.id.networkError) }
        StandIns.api.offline = false
        tap(R.id.networkErrorTryAgain)
        waitFor { shown(R.id.success) }
        // single fails unless exactly one recorded rating has this date.
        val rating = StandIns.api.ratings.single { it["date"] == visit }
        // Keys are snake_case. Department 201 and desk 4 come from the entered id, and
        // final_rating is the truncated average.
        assertEquals(mapOf("date" to visit, "department_id" to 201.0, "desk" to "4", "final_rating" to 4.0,
            "rating_description" to "Příjemná obsluha"), rating.minus("ratings_list"))
        // Compared as a set, so the order of the answers doesn't matter; question 3 is the first
        // question on the second page.
        assertEquals(setOf(mapOf("question_id" to 1.0, "value" to 4.0), mapOf("question_id" to 3.0, "value" to 5.0)),
            (rating["ratings_list"] as List<*>).toSet())
        // Home leaves the flow for the new complaint tab, with the category grid shown.
        tap(R.id.home)
        assertEquals(R.id.navigation_new_complaint, nav.currentDestination!!.id)
        assertTrue(v<View>(R.id.categories).isShown)
    }

    @Test
    fun officeIdsAndQrLinksAreCheckedAgainstLoadedDepartments() {
        val vm = OfficeRatingViewModel(RuntimeEnvironment.getApplication(), GlobalContext.get().get())
        // Before the offices load, any all-digit id passes, while null, blank and non-digit ids
        // fail.
        assertEquals(listOf(true, false, false, false), listOf("999", null, " ", "A1").map { vm.verifyDepartmentId(it) })
        vm.offices.observeForever {}
        waitFor { vm.offices.value is ResultWrapper.Success }
        // After loading, only ids of loaded departments pass; 20 fails even though 201 exists, so
        // there is no prefix match.
        assertEquals(listOf(true, false, false), listOf("201", "999", "20").map { vm.verifyDepartmentId(it) })
        // A link without desk gives an empty counter, and an unknown id gives null.
        assertEquals(Pair("102", ""), vm.parseUrl("https://qrlink.example/?id=102"))
        assertNull(vm.parseUrl("https://qrlink.example/?id=999&desk=1"))
    }

    @Test
    fun selectionPrefersPickOverNearestPlaceFillsSingleChoicesAndValidates() {
        // This fix is nearest to the second division of the first office, which the selection
        // starts from.
        setLocation(50.0874, 14.4175)
        val vm = loadedViewModel()
        // The first two loaded offices, in order.
        val (magistrat, praha7) = (vm.offices.value as ResultWrapper.Success).value
        waitFor { vm.selected.value != null }
        // The nearest place selects an office and a division with no department, and that already
        // counts as valid.
        assertEquals(Triple(magistrat, magistrat.divisions!![1], null), vm.selected.value)
        assertTrue(vm.isOfficeSelectionValid())
        // A pick replaces the nearest place; with this division and no department, the selection
        // is invalid.
        vm.selectOffice(Triple(magistrat, magistrat.divisions!![0], null))
        idle()
        assertEquals(Triple(magistrat, magistrat.divisions!![0], null), vm.selected.value)
        assertFalse(vm.isOfficeSelectionValid())
        // An office with a single division that has a single department gets both filled in.
        vm.selectOffice(Triple(praha7, null, null))
        idle()
        val division = praha7.divisions!!.single()
        assertEquals(Triple(praha7, division, division.departments.single()), vm.selected.value)
        assertTrue(vm.isOfficeSelectionValid())
    }

    @Test
    fun sentRatingCarriesAverageOfLatestAnswersAndMostSpecificId() {
        val vm = loadedViewModel()
        val magistrat = (vm.offices.value as ResultWrapper.Success).value[0]
        vm.selectOffice(Triple(magistrat, magistrat.divisions!![1], null))
        // Question 1 is answered twice and only its latest answer counts, so the answers are 1 and
        // 2 and the average 1.5 truncates to 1.
        listOf(1 to 5, 2 to 2, 1 to 1).forEach { (question, value) -> vm.answeredQuestion(Question(question, ""), value) }
        idle()
        assertEquals(1, vm.ratingAvg.value)
        vm.sendRating()
        waitFor { vm.ratingSendStatus.value is ResultWrapper.Success }
        val rating = StandIns.api.ratings.last()
        // With no department selected, department_id is the division's id, 11; the list holds one
        // entry per question.
        assertEquals(listOf(11.0, 1.0, 2), listOf(rating["department_id"], rating["final_rating"], (rating["ratings_list"] as List<*>).size))
        // Sending resets the average to 0 and clears the stored answers.
        assertEquals(listOf(0, null), listOf(vm.ratingAvg.value, vm.getAnswer(Question(1, ""))))
    }
}
