/*
 * Shows the questions of one survey category as a list in which each question is rated by tapping
 * one of five stars. The category travels through the fragment arguments and becomes the adapter's
 * items in onViewCreated. Ratings are read from and written to the OfficeRatingViewModel shared
 * with the host activity, so a rebound row shows its stored rating again.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.office_survey

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.api.data.Question
import cz.dalmenex.zmenteto.api.data.QuestionsCategories
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GenericRecyclerViewAdapter
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class OfficeRatingQuestionsPageFragment : BaseFragment() {
    private val ARG_QUESTIONS_CATEGORY = "ARG_QUESTIONS_CATEGORY"
    override val layoutId = R.layout.fragment_office_rating_questions_page
    val viewModel by sharedViewModel<OfficeRatingViewModel>()

    /**
     * Serializes the category under the same key that onViewCreated reads back.
     */
    fun newInstance(cat: QuestionsCategories): OfficeRatingQuestionsPageFragment {
        return OfficeRatingQuestionsPageFragment().apply {
            val args = Bundle()
            args.putSerializable(ARG_QUESTIONS_CATEGORY, cat)
            arguments = args
        }
    }

    private val questionsAdapter: GenericRecyclerViewAdapter<Question> by lazy {
        val getId: (item: Question) -> Long = {item -> item.id.toLong()}
        GenericRecyclerViewAdapter<Question>(R.layout.item_office_rating_question, getId, {
            view, item, _, _ ->
            run {
                view.findViewById<TextView>(R.id.question).text = item.name
                // Null when the question is not yet answered, which draws zero active stars.
                var questionAnswer = viewModel.getAnswer(item)
                val stars =
                listOf(view.findViewById<ImageView>(R.id.oneStar),
                    view.findViewById<ImageView>(R.id.twoStar),
                    view.findViewById<ImageView>(R.id.threeStar),
                    view.findViewById<ImageView>(R.id.fourStar),
                    view.findViewById<ImageView>(R.id.fiveStar))
                // Stars up to the given rating are shown as active
                val checkStars : (value: Int, stars: List<ImageView>) -> Unit = {value, stars ->
                    stars.forEachIndexed { index, imageView ->
                        imageView.setImageResource(
                            if (index < value) R.drawable.ic_star_active else R.drawable.ic_star_inactive)
                    }
                }
                // A stored value of 3 makes indices 0 to 2 active and indices 3 and 4 inactive.
                checkStars(questionAnswer?.value ?: 0, stars)
                val starsOnClickListener: (Int, Question) -> Unit = {value, question ->
                            viewModel.answeredQuestion(question,value)
                    checkStars(value, stars)
                        }
                // The star at index i means rating i + 1, so the fourth star records 4 in the view
                // model and then redraws the row's stars.
                stars.forEachIndexed{index, imageView ->
                    imageView.setOnClickListener { starsOnClickListener(index +1, item ) }
                }
            }
        }).apply {
            // Stable ids rely on the getId lambda above giving each question a distinct id.
            setHasStableIds(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = questionsAdapter
        }

        // Missing arguments or a missing category leave the list empty.
        val data = (arguments?.getSerializable(ARG_QUESTIONS_CATEGORY) as QuestionsCategories?)?.questions
        questionsAdapter.items = data ?: listOf()
    }
}
