/*
 * Shows the shared view model's question categories as ViewPager2 pages, one child fragment per
 * category, with swiping turned off so only the next button advances. A successful questions
 * result replaces the adapter's list and refreshes the pager. Page changes set two progress bars,
 * and pressing next on the last page navigates to the final question screen.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.QuestionsCategories
import cz.dalmenex.zmenteto.repo.safe_api.ResultWrapper
import cz.dalmenex.zmenteto.ui.BaseLoadingFragment
import cz.dalmenex.zmenteto.ui.GradientTextAppButton
import kotlin.properties.Delegates
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class OfficeRatingQuestionsPagesFragment : BaseLoadingFragment() {

    /**
     * Koin's sharedViewModel scopes this to the host activity, so the other survey fragments see
     * the same instance.
     */
    override val viewModel by sharedViewModel<OfficeRatingViewModel>()
    override val layoutId = R.layout.fragment_office_rating_questions_pages

    private lateinit var adapter: ScreenSlidePagerAdapter


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        adapter = ScreenSlidePagerAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = adapter

        // Swiping is disabled, so the page changes only through showNext or showPrevious.
        requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false

        requireView().findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {

                // Only positions 0 and 1 set the bars; any later position leaves them as they
                // were.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    when (position) {

                        0 -> {
                            requireView().findViewById<ProgressBar>(R.id.pb2).progress = 100
                            requireView().findViewById<ProgressBar>(R.id.pb3).progress = 0
                        }
                        1 -> {
                            requireView().findViewById<ProgressBar>(R.id.pb2).progress = 100
                            requireView().findViewById<ProgressBar>(R.id.pb3).progress = 100
                        }

                    }
                }
            })

        viewModel.questions.observe(viewLifecycleOwner, Observer { onQuestionCategoriesLoaded(it) })


        requireView().findViewById<GradientTextAppButton>(R.id.next).setOnClickListener {
            showNext()
        }
    }


    private fun showNext() {
        val pager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        if (pager != null) {
            // Advances while a later page exists. With 3 items on page 2, the check 2 > 2 fails
            // and navigation runs instead; with no items loaded, the first press navigates at
            // once.
            if (adapter.itemCount - 1 > pager.currentItem) {

                pager.currentItem = pager.currentItem + 1
            } else {
                val action =
                    OfficeRatingQuestionsPagesFragmentDirections.actionOfficeRatingQuestionsFragmentToOfficeRatingFinalQuestionFragment()
                view?.findNavController()?.navigate(action)

            }
        }

    }

    private fun showPrevious() {
        if (requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem > 0) {

            requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem =
                requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem - 1
        }
    }


    /**
     * Loading and error results are ignored, so the pager keeps whatever list it last had.
     */
    fun onQuestionCategoriesLoaded(questions: ResultWrapper<List<QuestionsCategories>>) {
        if (questions is ResultWrapper.Success)
            adapter.items = questions.value


    }


    private inner class ScreenSlidePagerAdapter(fa: Fragment) : FragmentStateAdapter(fa) {


        /**
         * Each assignment, even of an equal list, calls notifyDataSetChanged, so the pager
         * rebuilds its pages and count.
         */
        var items: List<QuestionsCategories> by Delegates.observable(listOf()) { _, _, _ ->
            notifyDataSetChanged()
        }


        override fun getItemCount(): Int = items.size

        /**
         * Builds the page for one category by calling newInstance on a fresh
         * OfficeRatingQuestionsPageFragment.
         */
        override fun createFragment(position: Int): Fragment =
            OfficeRatingQuestionsPageFragment().newInstance(items[position])
    }

}
