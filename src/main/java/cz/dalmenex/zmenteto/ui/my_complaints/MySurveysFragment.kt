/*
 * Shows the user's surveys on two pages, a list and a map, switched by two custom tab buttons
 * rather than by swiping. It also shows a horizontal legend of survey statuses that works as a
 * filter. onViewCreated connects the pager adapter and a page listener that restyles the tabs,
 * raises or flattens the legend card and re-anchors recordList. It also binds the legend adapter,
 * which is fed by the view model's available statuses and redrawn whenever the selected-status
 * filter changes. onResultStateChanged sends unauthorized and empty results to their own groups,
 * and onResume passes the legend's size to the view model as map padding.
 */
package cz.dalmenex.zmenteto.ui.my_complaints

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.card.MaterialCardView
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.FeatureCollection
import cz.dalmenex.zmenteto.api.data.SurveyStatus
import cz.dalmenex.zmenteto.common.BitmapCache
import cz.dalmenex.zmenteto.common.NonSwipeableViewPager
import cz.dalmenex.zmenteto.common.toPx
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseLoadingFragment
import cz.dalmenex.zmenteto.ui.GenericRecyclerViewAdapter
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class MySurveysFragment : BaseLoadingFragment() {

    /**
     * Koin's sharedViewModel resolves the view model in the host activity's scope rather than this
     * fragment's.
     */
    override val viewModel: MySurveysViewModel by sharedViewModel()

    override val layoutId: Int
        get() = R.layout.fragment_my_surveys

    /**
     * Builds the circle icons of the legend status items, using each status's gradient colours.
     */
    val bitmapCache: BitmapCache by inject()

    /**
     * Maps position 0 to the list page and position 1 to the map page; any other position throws.
     */
    private inner class MySurveysPageAdapter(fa: Fragment) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> MySurveysListFragment()
                1 -> MySurveysMapFragment()
                else -> {
                    throw IllegalStateException("Invalid my survey page")
                }
            }
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED. The count
     * of 2 must match the positions handled in getItem and getPageTitle.
     */
    private inner class Adapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> MySurveysListFragment()
                1 -> MySurveysMapFragment()
                else -> {
                    throw IllegalStateException("Invalid my survey page")
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getString(R.string.title_listing)
                1 -> getString(R.string.title_map)
                else -> {
                    throw IllegalStateException("Invalid my survey page")
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds the not-logged-in and empty groups to the uiStates list, which onResultStateChanged
        // passes to switchUiStates together with the group to show.
        uiStates = uiStates + requireView().findViewById<Group>(R.id.notLogged) + requireView().findViewById<Group>(R.id.empty)
        // Both style lambdas are declared before they are assigned, so the page listener below can
        // capture them.
        val applyInactiveTabStyle: (GradientTextAppButton) -> Unit
        val applyActiveTabStyle: (GradientTextAppButton) -> Unit
        val pager = requireView().findViewById<NonSwipeableViewPager>(R.id.viewPager)
        pager.adapter = Adapter(childFragmentManager)
        // Active tab: filled button background, white text (the gradient's start and end are the
        // same colour) and elevation 8.
        applyActiveTabStyle = { button: GradientTextAppButton ->
            button.apply {
                background = ContextCompat.getDrawable(context, R.drawable.button_background)
                ContextCompat.getColor(context, R.color.white).let { color -> applyGradientToTextView(color, color) }
                elevation = 8f
            }
        }
        // Inactive tab: transparent background, text gradient from colorPrimary to
        // colorPrimaryDark, and no elevation.
        applyInactiveTabStyle = { button: GradientTextAppButton ->
            button.apply {
                background = ColorDrawable(ContextCompat.getColor(context, R.color.transparent))
                applyGradientToTextView(
                    ContextCompat.getColor(context, R.color.colorPrimary),
                    ContextCompat.getColor(context, R.color.colorPrimaryDark)
                )
                elevation = 0f
            }
        }
        // Puts the legend in the list-page look from the start, matching the position 0 branch
        // below, because no page-selected callback runs for the first page.
        val legend = requireView().findViewById<MaterialCardView>(R.id.legend)
        legend.cardElevation = 0f
        legend.background = null
        requireView().findViewById<GradientTextAppButton>(R.id.list).setOnClickListener {
            pager.currentItem = 0
        }
        requireView().findViewById<GradientTextAppButton>(R.id.map).setOnClickListener {
            pager.currentItem = 1
        }
        // One ConstraintSet is reused, but each selection clones the current layout first, so only
        // the recordList top constraint changes.
        val constraintSet = ConstraintSet()
        val onPageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // On the list page, recordList starts below the legend. On the map page it is anchored
            // to the legend's top, so the legend lies over it as a raised white card.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        requireView().findViewById<MaterialCardView>(R.id.legend).apply {
                            cardElevation = 0f
                            background = null
                        }
                        applyActiveTabStyle(requireView().findViewById(R.id.list))
                        applyInactiveTabStyle(requireView().findViewById(R.id.map))
                        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout))
                        constraintSet.connect(R.id.recordList, ConstraintSet.TOP, R.id.legend, ConstraintSet.BOTTOM)
                        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout))
                    }
                    1 -> {
                        requireView().findViewById<MaterialCardView>(R.id.legend).apply {
                            cardElevation = 8f
                            background = ContextCompat.getDrawable(requireContext(), R.drawable.card_white_background)
                        }
                        applyInactiveTabStyle(requireView().findViewById(R.id.list))
                        applyActiveTabStyle(requireView().findViewById(R.id.map))
                        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout))
                        constraintSet.connect(R.id.recordList, ConstraintSet.TOP, R.id.legend, ConstraintSet.TOP)
                        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout))
                    }
                }
            }
        }
        // Looks up the same viewPager as pager and attaches the listener, so tab clicks that
        // change currentItem also restyle the tabs.
        requireView().findViewById<NonSwipeableViewPager>(R.id.viewPager).addOnPageChangeListener(onPageChangeListener)

        // statusIds wraps a single id into an array, or falls back to the ids list. When both are
        // null the item always shows as unselected and ignores clicks.
        val adapter = GenericRecyclerViewAdapter<SurveyStatus>(R.layout.item_survey_state_legend) { itemView, status, _, _ ->
            val statusIds = status.id?.let { intArrayOf(it) } ?: status.ids?.toIntArray()

            // A max width of 0 in ConstraintSet removes the cap, so a selected status shows its
            // full name in bold. An unselected name is capped at 90.toPx() and shown in normal
            // weight. Typeface.create keeps the current family and changes only the style. The
            // icon uses the selected or plain circle drawable. Its colours come from
            // Color.parseColor, which throws on a malformed hex string; a null hex passes null.
            val applyIsSelected: (View, Boolean) -> Unit = { view, isSelected ->
                ConstraintSet().apply {
                    if (isSelected) {
                        clone(view.findViewById<ConstraintLayout>(R.id.surveyStateItemLayout))
                        constrainMaxWidth(R.id.stateDescr, 0)
                        view.findViewById<TextView>(R.id.stateDescr).typeface = Typeface.create(view.findViewById<TextView>(R.id.stateDescr).typeface, Typeface.BOLD)
                    } else {
                        clone(view.findViewById<ConstraintLayout>(R.id.surveyStateItemLayout))
                        constrainMaxWidth(R.id.stateDescr, 90.toPx())
                        view.findViewById<TextView>(R.id.stateDescr).typeface = Typeface.create(view.findViewById<TextView>(R.id.stateDescr).typeface, Typeface.NORMAL)
                    }
                    applyTo(view.findViewById<ConstraintLayout>(R.id.surveyStateItemLayout))
                }
                view.findViewById<ImageView>(R.id.stateIcon).setImageBitmap(
                    bitmapCache.getBitmap(
                        drawable = if (isSelected) R.drawable.circle_survey_selected else R.drawable.circle_survey,
                        gradientStartColor = status.colorHex?.let { Color.parseColor(it) },
                        gradientEndColor = status.secondaryColorHex?.let { Color.parseColor(it) },
                        layerId = R.id.outer_circle_survey
                    )
                )
            }

            // The selection state is read from the view model on every bind, so a plain rebind is
            // enough to show filter changes.
            applyIsSelected(itemView, statusIds != null && viewModel.isSurveyStateSelected(status))
            itemView.findViewById<TextView>(R.id.stateDescr).text = status.name
            // A click only toggles the state in the view model. The visible change comes from the
            // filterSelectedSurveyStates observer below, which rebinds the items.
            itemView.setOnClickListener {
                if (statusIds != null) viewModel.toggleSurveyStateSelected(status)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.legendStates).apply {
            this.adapter = adapter
        }
        // The legend scrolls horizontally, left to right.
        requireView().findViewById<RecyclerView>(R.id.legendStates).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // Only Success replaces the legend items; any other result keeps the current list.
        viewModel.getAvailableSurveyStatuses().observe(viewLifecycleOwner, {
            if (it is ResultWrapper.Success) {
                adapter.items = it.value
            }
        })
        // Every item is rebound because any status's selected state may have changed.
        viewModel.filterSelectedSurveyStates.observe(viewLifecycleOwner, {
            adapter.notifyDataSetChanged()
        })
        requireView().findViewById<GradientTextAppButton>(R.id.login).apply {
            setOnClickListener {
                loginUser()
            }
        }
        requireView().findViewById<GradientTextAppButton>(R.id.addSurvey).apply {
            setOnClickListener {
                // Navigates to the new-complaint screen through the NavController found from the
                // clicked button.
                it.findNavController().navigate(MySurveysFragmentDirections.actionNavigationMySurveysToNavigationNewComplaint())
            }
        }
    }

    /**
     * Unauthorized is checked first and shows the login group. A Success value is cast to
     * FeatureCollection, and an empty features list shows the empty group. Every other result goes
     * to the base class.
     */
    override fun onResultStateChanged(result: ResultWrapper<*>) {
        when {
            result is ResultWrapper.Unauthorized -> {
                switchUiStates(requireView().findViewById<Group>(R.id.notLogged), uiStates)
            }
            result is ResultWrapper.Success<*> &&
                    (result.value as FeatureCollection).features.isEmpty() -> {
                switchUiStates(requireView().findViewById<Group>(R.id.empty), uiStates)
            }
            else -> {
                super.onResultStateChanged(result)
            }
        }
    }

    /**
     * The size is read in onResume because it needs a laid-out legend; before layout the height is
     * 0. Layout params without margins count as 0. Example: height 120 px and topMargin 16 px give
     * a padding of 136.
     */
    override fun onResume() {
        super.onResume()
        // The map is padded by the legend card's height plus its top margin
        viewModel.setMapTopPadding(requireView().findViewById<MaterialCardView>(R.id.legend).height + ((requireView().findViewById<MaterialCardView>(R.id.legend).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0))
    }
}
