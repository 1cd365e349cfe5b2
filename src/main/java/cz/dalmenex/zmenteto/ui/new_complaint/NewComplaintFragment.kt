/*
 * Shows every InternalCategory value as a two-column grid of cards and sends the user onward when
 * a card is tapped. Each cell is bound with its category's icon, title and optional subtitle.
 * Tapping the office-rating category opens the office survey with no office or counter id. Tapping
 * any other category opens picture selection with that category as its argument, built through the
 * generated directions class.
 */
package cz.dalmenex.zmenteto.ui.new_complaint

import android.os.Bundle
import android.view.View

import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.repo.model.InternalCategory
import cz.dalmenex.zmenteto.ui.BaseFragment
import cz.dalmenex.zmenteto.ui.GenericRecyclerViewAdapter

import kotlinx.android.synthetic.main.fragment_add_new_complaint.view.*
import kotlinx.android.synthetic.main.item_category.view.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class NewComplaintFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_add_new_complaint

    /**
     * sharedViewModel resolves the instance through Koin, scoped to the host activity rather than
     * to this fragment.
     */
    val viewModel by sharedViewModel<NewComplaintViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Two columns, scrolling vertically, in normal (not reversed) order.
        val layoutManager =
            GridLayoutManager(requireContext(), 2, RecyclerView.VERTICAL, false)

        val categoriesAdapter =
            GenericRecyclerViewAdapter<InternalCategory>(
                R.layout.item_category
            ) { itemView, item, position, lastIndex ->

                context?.let {
                    itemView.icon.setImageResource(item.icon)
                    itemView.title.setText(item.title)
                    val subTitle = item.subtitle
                    if (subTitle != null) {
                        itemView.subtitle.setText(getString(subTitle))
                    } else  {
                        // Clearing the text matters because a recycled cell may still show the
                        // previous category's subtitle.
                        itemView.subtitle.text = ""
                    }
                    itemView.category.setOnClickListener {
                        when (item) {
                            // The survey action is built with both ids left at their null
                            // defaults.
                            InternalCategory.OFFICE_RATING -> it.findNavController().navigate(
                                NewComplaintFragmentDirections.actionNavigationNewComplaintToOfficeSurveyFragment()
                            )
                            else -> it.findNavController().navigate(
                                NewComplaintFragmentDirections.actionNavigationNewComplaintToPictureSelectionFragment(item)
                            )
                        }
                    }
                }
            }

        requireView().categories.layoutManager = layoutManager
        requireView().categories.adapter = categoriesAdapter
        // The grid follows the enum's declaration order.
        categoriesAdapter.items = InternalCategory.values().toList()

    }
}
