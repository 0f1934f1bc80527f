/*
 * Pages through photos from a FileInfo list passed in the intent, using a ViewPager. Each page is
 * an ImageView that Glide loads from the item's path. A label shows the name and index of the
 * current page and is updated on every page change.
 */
package com.fenbetia.earstick.video.play;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fenbetia.earstick.R;
import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.bean.FileInfo;
import com.fenbetia.earstick.util.Dbug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photos of the "url" extra (a FileInfo list), starting at the "position" extra; swiping
 * pages through them.
 */
public class PictureActivity extends BaseActivity {

    private List<FileInfo> mList;
    private TextView mTvIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        mList = getIntent().getParcelableArrayListExtra("url");
        if (mList == null) {
            // A missing extra becomes an empty list, so the adapter and the label work with zero
            // pages.
            mList = new ArrayList<>();
        }
        int position = getIntent().getIntExtra("position", 0);
        Dbug.i(tag, "show " + position + " of " + mList.size());
        mTvIndex = findViewById(R.id.tv_picture_index);
        ViewPager viewPager = findViewById(R.id.picture_pager);
        viewPager.setAdapter(new PicturePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex(position);
            }
        });
        // No animation for the first jump. ViewPager clamps the position into the list, so
        // position 10 with 4 photos shows the fourth.
        viewPager.setCurrentItem(position, false);
        // The page is read back from the pager so the label matches the clamped page, for example
        // "4/4" in that case. This call also covers position 0, where no page change is reported.
        updateIndex(viewPager.getCurrentItem());
    }

    private void updateIndex(int position) {
        // An empty list shows no label text instead of indexing into the list.
        if (mList.isEmpty()) {
            mTvIndex.setText("");
        } else {
            mTvIndex.setText(mList.get(position).getName() + "  " + (position + 1) + "/" + mList.size());
        }
    }

    private class PicturePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Glide.with(activity) ties the load to this activity's lifecycle, so pending loads
            // stop when it is destroyed.
            Glide.with(PictureActivity.this).load(new File(mList.get(position).getPath())).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
