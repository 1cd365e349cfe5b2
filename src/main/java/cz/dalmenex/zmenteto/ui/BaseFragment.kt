/*
 * Base class for the app's screens. It inflates the subclass's layoutId without attaching it to
 * the container and gives it the shared screen background drawable. If the layout has a nav_back
 * button, clicking it navigates up. switchUiStates makes one view of a list visible and hides the
 * rest, and the View extension lets the target view be the receiver.
 */
package cz.dalmenex.zmenteto.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.hide
import cz.dalmenex.zmenteto.common.show

abstract class BaseFragment : Fragment() {
    abstract val layoutId: Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false)
            .also {
                it.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.screen_background)
            }
    }

    /**
     * View does not override equals, so this compares by identity. If stateToShow is not in the
     * list, hide() is called on every view.
     */
    fun switchUiStates(stateToShow: View, listOfViews: List<View>) {
        for (view in listOfViews) {
            if (view != stateToShow) {
                view.hide()
            } else {
                view.show()
            }
        }
    }

    /**
     * The extension compiles to the same JVM signature as the member above, so it needs a
     * different JVM name.
     */
    @JvmName("switchUiStatesTo")
    fun View.switchUiStates(listOfViews: List<View>) = switchUiStates(this, listOfViews)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViewById returns null when the layout has no nav_back, so screens without the button
        // skip this.
        view.findViewById<FloatingActionButton>(R.id.nav_back)?.setOnClickListener {

            it.findNavController().navigateUp()
        }
    }
}
