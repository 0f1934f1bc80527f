/*
 * Shows a three-column grid of local files of one type for one tab, and lets the user select and
 * delete them. onCreate reads the section, file type and target folder from the arguments and
 * registers with EventBus. The first onResume creates the adapter and submits queryRunnable to
 * TaskEngine. The runnable lists and filters the files, then posts loadMoreData(0) to mHandler,
 * which fills both the adapter and mData with the same FileInfo objects. OptionFile events change
 * selection and edit mode, or delete files, but only while the fragment is resumed.
 */
package com.fenbetia.earstick.kotlin.ui.main

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenbetia.earstick.R
import com.fenbetia.earstick.bean.DateBean
import com.fenbetia.earstick.bean.FileInfo
import com.fenbetia.earstick.bean.event.OptionFile
import com.fenbetia.earstick.bean.event.UserOption
import com.fenbetia.earstick.task.TaskEngine
import com.fenbetia.earstick.ui.MainApplication
import com.fenbetia.earstick.util.AppUtils
import com.fenbetia.earstick.util.LogUtils
import com.fenbetia.earstick.util.ToastUtil
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A placeholder fragment containing a simple view.
 */
class PlaceholderFragment : Fragment() {

    var TAG = PlaceholderFragment::class.java.simpleName

    lateinit var mData: MutableList<FileInfo>
    lateinit var mAdater: FileListAdater
    lateinit var mRecycleview: RecyclerView

    private var sectionNumber = 0
    private var fileType = 2 // 1 = images, 2 = videos

    private var targetDir = "Download"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // With no arguments the section defaults to 1, and the next two lines throw. A missing
        // FILE_TYPE key reads as 0, but a missing TARGET_DIR key gives null and throws.
        sectionNumber = arguments?.getInt(ARG_SECTION_NUMBER) ?: 1

        fileType = args?.getInt(FILE_TYPE) ?: throw NullPointerException()
        targetDir = arguments?.getString(TARGET_DIR) ?: throw NullPointerException()

        // This must stay paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)

        // Both formatters must exist before loadMoreData runs, because formatDateToString uses
        // them.
        dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        yyyyMMddHHmmss = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

    }

    private fun getData() {
        mData = ArrayList()
        // The adapter starts with no data; loadMoreData fills it later.
        mAdater = FileListAdater(null, activity)
        mAdater.video = sectionNumber == 2
        mRecycleview.adapter = mAdater
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userOption(event: OptionFile) {
        LogUtils.e(tag, event.event.name)
        // Only the resumed fragment acts, so a broadcast does not change tabs that are not in
        // front.
        if (!isResume) {
            return
        }
        when (event.event) {
            UserOption.EDIT -> {
                // mData and the adapter's list hold the same FileInfo instances, so flags set here
                // show up in the adapter's rows.
                for (info in mData) {
                    info.isSelected = false
                }
                mAdater.editMode = true
            }
            UserOption.CANCEL -> {
                for (info in mData) {
                    info.isSelected = false
                }
                mAdater.editMode = false
                mAdater.notifyDataSetChanged()
            }
            UserOption.ALL -> {
                for (info in mData) {
                    info.isSelected = true
                }
                mAdater.notifyDataSetChanged()
            }
            UserOption.DEL -> {
                LogUtils.e("删除11111")
                val data = mAdater.data
                val infoIterator = data.iterator()
                while (infoIterator.hasNext()) {
                    val info = infoIterator.next()
                    if (info.isSelected) {
                        val file = File(info.getPath())
                        // The entry leaves the list before the file is deleted, so it disappears
                        // from the grid even if the delete fails; a failure is only logged.
                        infoIterator.remove()
                        if (file.exists() && file.delete()) {
                            continue
                        }
                        LogUtils.e(tag, "Failed to delete:" + file.path)
                    }
                }
                LogUtils.e("删除以后的大小${data.size}")
                mAdater.notifyDataSetChanged()
            }
            else -> {
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_picture_or_video, container, false)
        mRecycleview = root.findViewById(R.id.recycleview)
        // Three columns per row.
        mRecycleview.layoutManager = GridLayoutManager(context, 3)
        return root
    }


    private var isResume = false

    override fun onResume() {
        super.onResume()
        isResume = true
        // The query runs only on the first resume; later resumes keep the rows already loaded.
        if (isFirst) {
            isFirst = false
            getData()
            TaskEngine.submit(queryRunnable)
        }
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    /**
     * Set to the number of rows most recently shown.
     */
    private var currentSize = 0


    lateinit var dateFormat: SimpleDateFormat
    lateinit var yyyyMMddHHmmss: SimpleDateFormat


    /**
     * Always shows the list from index 0 to its end. For example, with 10 files and startOffset 0,
     * moreSize is 10 and subList(0, 10) replaces the rows. With startOffset 10, moreSize is 0 and
     * a toast is shown. With an empty list nothing happens.
     */
    fun loadMoreData(startOffset: Int) {
        if (fileInfoList == null) {
            LogUtils.e(TAG, "loadMoreData: fileInfoList is null")
            return
        }
        val size = fileInfoList!!.size

//        更多数据
        val moreSize = size - startOffset

        if (moreSize > 0) {

            val subList = fileInfoList!!.subList(0, startOffset + moreSize)
            // Groups the files by day: indexOf finds an existing DateBean through its equals,
            // otherwise a new group is added.
            val dateList = ArrayList<DateBean>()
            for (fileInfo in subList) {
                val dateBean = DateBean()
                val dateString = formatDateToString(fileInfo)

                // Files whose createTime cannot be parsed are left out of the grouping but stay in
                // subList.
                if (TextUtils.isEmpty(dateString)) {
                    continue
                }

                dateBean.date = dateString

                //                标题在集合中存在
                val index = dateList.indexOf(dateBean)

                if (index >= 0) {
                    dateList[index].itemList.add(fileInfo)
                } else {
//                                标题不存在
                    dateBean.itemList.add(fileInfo)
                    dateList.add(dateBean)
                }
            }
            // Newest date first
            Collections.sort(dateList, Comparator<DateBean> { first, second -> second!!.date.compareTo(first!!.date) })
            // The adapter and mData are cleared and refilled with the same subList, so both keep
            // the same order and size.
            currentSize = subList.size
            mAdater.clearData()
            mData.clear()
            mAdater.addData(subList)
            mData.addAll(subList)
            mAdater.notifyDataSetChanged()
        } else if (moreSize == 0 && size != 0) {
            ToastUtil.showToastShort(getString(R.string.no_more_data))
        }

    }

    /**
     * Turns a createTime in yyyyMMddHHmmss form into a yyyy-MM-dd day string. It returns null when
     * parsing fails.
     */
    private fun formatDateToString(fileInfo: FileInfo): String? {
        var date: Date? = null
        try {
            date = yyyyMMddHHmmss.parse(fileInfo.createTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return if (date != null) dateFormat.format(date) else null

    }

    private val MSG_STOP_LOADING = 33
    /**
     * The callback returns false for every message. Runnables posted with post skip this callback
     * and run directly.
     */
    private val mHandler = Handler(Handler.Callback {

        if (activity == null) {
            return@Callback false
        }
        if (it.what == MSG_STOP_LOADING) {
        }
        return@Callback false
    })


    private var isFirst = true
    /**
     * Written by queryRunnable on the TaskEngine side and read in loadMoreData after the post.
     */
    private var fileInfoList: List<FileInfo>? = null

    private val queryRunnable = Runnable {
        // The source folder path is built from the application's appName and uuid.
        val srcPath = AppUtils.splicingFilePath(MainApplication.getApplication().appName, MainApplication.getApplication().uuid, null, null)

        LogUtils.w(TAG, targetDir + "=targetDir-- srcPath= " + srcPath)
        fileInfoList = AppUtils.queryAllLocalFileList(srcPath, targetDir)
        // A null result posts nothing, so the grid stays empty.
        if (fileInfoList != null) {
            fileInfoList = AppUtils.selectTypeList(fileInfoList, fileType)
            // Posting moves the adapter update onto mHandler's thread instead of the TaskEngine
            // thread.
            mHandler.post { loadMoreData(0) }
        }

    }

    companion object {

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "arg_section_number"

        /**
         * Argument keys read back in onCreate.
         */
        private const val FILE_TYPE = "file_type"
        private const val TARGET_DIR = "target_dir"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): PlaceholderFragment {
            // Section 1 gets file type 1 and any other section gets 2. The target folder is always
            // "Download".
            return PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                    putString(TARGET_DIR, "Download")

                    if (sectionNumber == 1) {
                        putInt(FILE_TYPE, 1)
                    } else {
                        putInt(FILE_TYPE, 2)
                    }


                }
            }
        }
    }


}
