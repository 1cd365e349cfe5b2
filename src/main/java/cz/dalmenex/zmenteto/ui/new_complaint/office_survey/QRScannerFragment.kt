/*
 * Runs continuous decoding on the scanner view in step with the fragment lifecycle: decoding
 * resumes in onResume and pauses in onPause. Each decoded text goes to the shared view model's
 * parseUrl, and the first pair it returns ends the scan.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.ui.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Scans until a link that parseUrl accepts, then returns to the office selection with its office
 * and counter. Opened only once the camera permission is granted.
 */
class QRScannerFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fragment_qr_scanner
    /**
     * Shared through the activity scope with the office selection screen, which reads the same
     * selection.
     */
    val viewModel: OfficeRatingViewModel by sharedViewModel()

    /**
     * This is a getter, not a field, so it looks the view up on each access; requireView throws if
     * the view doesn't exist.
     */
    private val barcodeScanner get() = requireView().findViewById<DecoratedBarcodeView>(R.id.barcodeScanner)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        barcodeScanner.decodeContinuous(BarcodeCallback { result ->
            val officeAndCounter = viewModel.parseUrl(result.text) ?: return@BarcodeCallback
            // Pausing before navigating keeps further decodes from navigating a second time.
            barcodeScanner.pause()
            findNavController().navigate(
                QRScannerFragmentDirections.actionQRScannerFragmentToOfficeSurveyFragment(officeAndCounter.first, officeAndCounter.second)
            )
        })
    }

    override fun onResume() {
        super.onResume()
        barcodeScanner.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeScanner.pause()
    }
}
