/*
 * Hosts a two-page ViewPager whose two tab views switch the page and mirror which tab is selected,
 * plus a back button that finishes the activity. The edit, select-all, cancel and delete controls
 * do not touch the pages directly. Each one builds an OptionFile holding a single UserOption and
 * posts it on the default EventBus, so any registered subscribers act on it. Edit hides itself and
 * shows the selection bar, and cancel reverses that, so only one of the two is visible after
 * either tap.
 */
package com.fenbetia.earstick.kotlin

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.fenbetia.earstick.R
import com.fenbetia.earstick.bean.event.OptionFile
import com.fenbetia.earstick.bean.event.UserOption
import com.fenbetia.earstick.kotlin.ui.main.SectionsPagerAdapter
import com.fenbetia.earstick.util.LangUtil
import kotlinx.android.synthetic.main.activity_picture_or_video.*
import org.greenrobot.eventbus.EventBus

class PictureOrVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picture_or_video)
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter


        // Page 0 is shown first, so tab1 starts selected to match it.
        tab1.isSelected = true;

        tab1.setOnClickListener {
            viewPager.currentItem = 0
            tab1.isSelected = true
            tab2.isSelected = false
        }

        tab2.setOnClickListener {
            viewPager.currentItem = 1
            tab1.isSelected = false
            tab2.isSelected = true
        }

        back.setOnClickListener {
            finish()
        }

        // The edit label is turned red only when the language code equals "3", and is left
        // unchanged otherwise.
        if (LangUtil.getDeviceLanguageCode() == "3") {
            tv_edit.setTextColor(Color.RED)
        }


        tv_edit.setOnClickListener {
            tv_edit.visibility = View.GONE;
            ll_select.visibility = View.VISIBLE;
            val userOption = OptionFile()
            userOption.event = UserOption.EDIT
            EventBus.getDefault().post(userOption)
        }
        // Select-all posts its event without changing any visibility, so the selection bar stays
        // open.
        tv_all.setOnClickListener {
            val userOption = OptionFile()
            userOption.event = UserOption.ALL
            EventBus.getDefault().post(userOption)
        }
        tv_cancle.setOnClickListener {
            ll_select.visibility = View.GONE;
            tv_edit.visibility = View.VISIBLE;
            val userOption = OptionFile()
            userOption.event = UserOption.CANCEL
            EventBus.getDefault().post(userOption)
        }
        // Delete likewise leaves the selection bar showing after posting.
        iv_del.setOnClickListener {
            val userOption = OptionFile()
            userOption.event = UserOption.DEL
            EventBus.getDefault().post(userOption)
        }
    }
}
