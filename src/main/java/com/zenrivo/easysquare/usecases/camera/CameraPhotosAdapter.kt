/*
 * Shows captured photo URIs in a RecyclerView, loading each thumbnail with Glide and passing taps
 * to a single ClickListener. Each bound row sends an image tap to onOpen and a close-icon tap to
 * onRemove; the adapter never drops a URI on its own, so it leaves the list only through remove.
 * The listener is read at click time, so setting it after rows are bound still takes effect.
 */
package com.zenrivo.easysquare.usecases.camera

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.GlideApp
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.usecases.box.BaseAdapter

class CameraPhotosAdapter : BaseAdapter<CameraPhotosAdapter.ViewHolder, Uri>() {
    private var listener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflate(parent, R.layout.camera_item)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photo = items[position]
        holder.bind(photo)
    }

    /**
     * A null URI is ignored; otherwise the URI is taken out of items and every row is rebound
     * through notifyDataSetChanged.
     */
    fun remove(uri: Uri?) {
        uri?.let {
            items.remove(it)
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val closeIv: ImageView = view.findViewById(R.id.close_iv)

        fun bind(imageUri: Uri?) {
            // Glide is tied to the application instance, not the view, and DiskCacheStrategy.ALL
            // caches both the source and the transformed image on disk.
            GlideApp.with(EasysquareApplication.getInstance())
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)

            imageView.setOnClickListener {
                listener?.onOpen(imageUri)
            }

            closeIv.setOnClickListener {
                listener?.onRemove(imageUri)
            }
        }
    }

    fun setClickListener(listener: ClickListener?) {
        this.listener = listener
    }

    interface ClickListener {
        fun onRemove(imageUri: Uri?)
        fun onOpen(imageUri: Uri?)
    }
}
