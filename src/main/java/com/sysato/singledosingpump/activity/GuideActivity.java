/*
 * Shows two full-screen guide images in a ViewPager and steps through them on a timer before
 * opening MainActivity. A Handler message scheduled in onCreate advances currentIndex. It either
 * moves the pager to that page or, past the last page, launches the main screen and finishes.
 * onDestroy removes pending messages so no launch happens after the screen is gone.
 */
package com.sysato.singledosingpump.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.utils.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播页面
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    Context mContext;
    /**
     * 轮播图片list
     */
    List<View> guideListView;

    ViewPager viewPager;
    /**
     * 当前的index
     */
    int currentIndex = 0;
    // 存储数据
    SharePreferenceUtil spUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mContext = this;
        initView();
        // The first step comes after 2000 ms; later steps are spaced 1200 ms apart.
        demoHandler.sendEmptyMessageDelayed(1, 2000);
    }


    private void initView() {
        viewPager = findViewById(R.id.viewpager);
        // Both pages are built in code, each an ImageView with a guide drawable as its background.
        guideListView = new ArrayList<View>();
        ImageView splash1 = new ImageView(mContext);
        ImageView splash2 = new ImageView(mContext);
        splash1.setBackgroundResource(R.drawable.guide1);
        splash2.setBackgroundResource(R.drawable.guide2);
        guideListView.add(splash1);
        guideListView.add(splash2);
        MyPagerAdapter mPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(mPagerAdapter);
        // 绑定回调
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * 动画播放完成进入主页面
     */
    private Handler demoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Trace: the first message sets the index to 1 and shows page two. The next
                    // message, 1200 ms later, sets it to 2, which equals the list size of 2, so
                    // MainActivity starts. Manual swipes leave currentIndex unchanged because
                    // onPageSelected is empty.
                    currentIndex = currentIndex + 1;
                    if (currentIndex >= guideListView.size()) {
                        Intent intent = new Intent();
                        intent.setClass(GuideActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        viewPager.setCurrentItem(currentIndex);
                        sendEmptyMessageDelayed(1, 1200);
                    }
                    break;
            }
        }
    };

    class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return guideListView.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The adapter's key object is the view itself, so isViewFromObject compares by
            // identity and destroyItem removes the same view instance that instantiateItem added.
            container.removeView(guideListView.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(guideListView.get(position), 0);
            return guideListView.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        demoHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }


}
