/*
 * A RecyclerView adapter that shows photo thumbnails followed by one add-new tile. The tile
 * appears only while the photo count is below Conf.BASIC_SURVEY_MAX_PHOTO_COUNT. Assigning items
 * redraws the whole list. Thumbnails are loaded through the injected Coil ImageLoader, and taps go
 * to the two listener interfaces the caller supplies: one receives the tapped photo's Uri, the
 * other signals a request for a new photo.
 */
package cz.dalmenex.zmenteto.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.LoadRequestBuilder
import coil.transform.RoundedCornersTransformation

import cz.dalmenex.zmenteto.Conf
import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.inflate
import cz.dalmenex.zmenteto.common.show

import kotlin.properties.Delegates

class PhotoRecyclerViewAdapter(
    val imageLoader: ImageLoader,
    val photoClickListener: PhotoClickListener,
    val addNewPhotoClickListener: AddNewPhotoClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_PHOTO = 0
        private const val VIEW_TYPE_ADD_NEW = 1
    }

    /**
     * Every assignment refreshes the whole list, even when the new list equals the old one,
     * because the observer does not compare values.
     */
    var items: List<Uri> by Delegates.observable(emptyList()) { _, _, _ -> notifyDataSetChanged() }

    /**
     * With a limit of 5, four photos give five positions (four photos plus the tile), and five
     * photos give five positions with no tile.
     */
    override fun getItemCount(): Int =
        items.size + if (items.size < Conf.BASIC_SURVEY_MAX_PHOTO_COUNT) 1 else 0

    /**
     * Any position past the last photo can only be the single add-new tile.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < items.size) VIEW_TYPE_PHOTO else VIEW_TYPE_ADD_NEW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_PHOTO -> PhotoViewHolder(parent.inflate(R.layout.item_photo_thumbnail))
            VIEW_TYPE_ADD_NEW -> AddNewPhotoViewHolder(parent.inflate(R.layout.item_add_new_photo))
            else -> error("Unknown viewType: $viewType")
        }

    /**
     * The add-new holder has nothing to bind, because its click listener is set once when it is
     * created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PhotoViewHolder) {
            holder.bind(items[position])
        }
    }

    inner class PhotoViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Uri) {
            // The load and the click listener are posted to the view's message queue, so they run
            // later on the UI thread rather than during binding.
            itemView.findViewById<ImageView>(R.id.photo).post {
                itemView.findViewById<ImageView>(R.id.photo).show()
                val photo = itemView.findViewById<ImageView>(R.id.photo)
                imageLoader.execute(LoadRequestBuilder(photo.context).data(item).target(photo).apply {
                    crossfade(true)
                    transformations(RoundedCornersTransformation(16f))
                }.build())
                // The listener is replaced on each bind, so a recycled holder reports the Uri it
                // currently shows.
                itemView.setOnClickListener { photoClickListener.onClick(item) }
            }
        }
    }

    inner class AddNewPhotoViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener { addNewPhotoClickListener.onClick() }
        }
    }

    interface PhotoClickListener {

        fun onClick(item: Uri)
    }

    interface AddNewPhotoClickListener {

        fun onClick()
    }
}
