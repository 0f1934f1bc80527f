/*
 * Binds a grid of FileInfo records to record_grid_item rows, each showing its path, a selection
 * tick and a thumbnail. Items live in the mutable data list, which is seeded from the constructor
 * and changed through addData and clearData. Tapping a row toggles its selection while editMode is
 * on. Otherwise, if the file exists on disk, the tap opens PictureActivity with the whole list and
 * the tapped index, or DetailPlayerActivity with the path for videos. Thumbnails load through
 * Glide from the local path when video is set, and otherwise through ImageLoader using a key and a
 * URL chosen by the item's source.
 */
package com.fenbetia.earstick.kotlin.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenbetia.earstick.R
import com.fenbetia.earstick.bean.FileInfo
import com.fenbetia.earstick.ui.MainApplication
import com.fenbetia.earstick.util.AppUtils
import com.fenbetia.earstick.util.ClientManager
import com.fenbetia.earstick.video.play.DetailPlayerActivity
import com.fenbetia.earstick.video.play.PictureActivity
import java.io.File
import org.mom.imageloader.core.ImageLoader
import org.mom.imageloader.core.model.UriInfo

class FileListAdater(data2: List<FileInfo>?, activity2: Context?) :
    RecyclerView.Adapter<FileListAdater.FileListViewHolder>() {
    /**
     * When true, a tap toggles the item's isSelected flag instead of opening the file.
     */
    var editMode = false

    var data: ArrayList<FileInfo> = ArrayList()
    var data2: List<FileInfo>? = null
    /**
     * This flag is set for the whole adapter, not per item, and picks both the thumbnail loader
     * and whether the video badge shows; opening a file uses each item's own isVideo instead.
     */
    var video = false
    /**
     * This context starts the viewer activities; when it is null, taps on existing files open
     * nothing.
     */
    var activity: Context? = null
    var activity2: Context? = null
    /**
     * Appends without notifying RecyclerView, so the caller has to signal the change afterward for
     * new rows to appear.
     */
    fun addData(dateBeanList: List<FileInfo>) {
        data.addAll(dateBeanList)
    }

    fun clearData() {
        data.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.record_grid_item, parent, false)
        return FileListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data!!.size
    }

    /**
     * The click listener captures this position and bean, so it stays tied to the item as bound
     * until the row is rebound.
     */
    override fun onBindViewHolder(holder: FileListViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val bean = data!![position]
        holder.tv!!.text = bean.path
        holder.ivSelect!!.visibility = if (bean.isSelected) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // In edit mode the flag flips and only this row is rebound, so its tick shows or
            // hides; the file is not opened.
            if (editMode) {
                bean.isSelected = !bean.isSelected
                notifyItemChanged(position)
                return@setOnClickListener
            }
            val type = if (video) "video/*" else "image/*"
            val file = File(bean.path)
            Log.e("FileListAdater", file.exists().toString() + "路径=" + file.absolutePath)
            Log.e("FileListAdater", "????路径=" + bean.toString())
            // When the file is missing, the tap does nothing.
            if (file.exists()) {
                if (!bean.isVideo) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val uri = Uri.fromFile(file)
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        val contentUri = FileProvider.getUriForFile(
                            MainApplication.getApplication(),
                            MainApplication.getApplication().packageName + ".fileProvider",
                            file
                        )
                        intent.setDataAndType(contentUri, type)
                    } else {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.setDataAndType(uri, type)
                    }
                    val pictureIntent = Intent(activity, PictureActivity::class.java)
                    // The full list and the tapped index are sent, not a single path.
                    pictureIntent.putParcelableArrayListExtra("url", data)
                    pictureIntent.putExtra("position", position)
                    if (activity != null)
                        activity!!.startActivity(pictureIntent)
                } else {
                    val detailIntent = Intent(activity, DetailPlayerActivity::class.java)
                    detailIntent.putExtra("url", bean.path)
                    detailIntent.putExtra("videoname", bean.name)
                    if (activity != null)
                        activity!!.startActivity(detailIntent)
                }
            }
        }
        // The video badge follows the adapter-wide flag, not the item.
        holder.iv_video!!.visibility = if (video) View.VISIBLE else View.GONE
        val uriInfo = UriInfo()
        uriInfo.key = bean.generateKey()
        // source 1 is a local file, 0 is served by the connected device
        when (bean.source) {
            1 -> uriInfo.url = "file://" + bean.path
            // Builds the URL from the current client's address, port 8080 and the item path via
            // AppUtils.formatUrl.
            0 -> {
                val address = ClientManager.getClient().address
                uriInfo.url = AppUtils.formatUrl(address, 8080, bean.path)
            }
            else -> uriInfo.url = null
        }
        // Video thumbnails always come from the local path, ignoring source and uriInfo.
        if (video) {
            Glide.with(MainApplication.getApplication())
                .load(Uri.fromFile(File(bean.path))).into(holder.IvImage)
        } else {
            ImageLoader.getInstance().displayImage(holder.IvImage, uriInfo)
        }
    }

    /**
     * Finds the four child views once per inflated row, so binding only assigns values.
     */
    class FileListViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var IvImage: ImageView
        lateinit var tv: TextView

        lateinit var ivSelect: ImageView

        lateinit var iv_video: ImageView


        init {
            tv = itemView.findViewById(R.id.vedio_name)
            ivSelect = itemView.findViewById(R.id.photo_select)
            iv_video = itemView.findViewById(R.id.iv_video)
            IvImage = itemView.findViewById(R.id.image)
        }
    }

    /**
     * Copies a non-null constructor list into data, while a null list leaves the adapter empty;
     * activity takes the given context.
     */
    init {
        this.data2 = data2
        this.activity2 = activity2
        if (this.data2 != null) {
            data2?.let { data.addAll(it) }
        }
        activity = activity2
    }
}
