package com.pellavo.mobile.widget.multiselect;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 多选页面适配器
 */

public class ViewPagerAdapter extends PagerAdapter {

    private static final String TAG = ViewPagerAdapter.class.getSimpleName();

    // 承载视图
    private ArrayList<View> views = null;

    /**
     * 构造方法
     * @param views 需要承载的视图
     */
    public ViewPagerAdapter(ArrayList<View> views) {
        // The list is kept as passed, not copied, and a null list gives zero pages.
        this.views = views;
    }

    /**
     * 获取需要进行添加的视图数量
     * @return 视图数量
     */
    @Override
    public int getCount() {
        int count = 0;
        if (this.views != null) {
            count = this.views.size();
        }
        return count;
    }

    /**
     * 判断视图是否与对象对应
     * @param view 视图
     * @param object instantiateItem返回的对象
     * @return 是否为同一对象
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison finds it.
        return view == object;
    }

    /**
     * 移除已添加的视图
     * @param container 容器
     * @param position 需要移除的视图位置
     * @param object 需要移除的视图
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * 添加额外要显示的视图
     * @param container 容器，方便添加视图控件
     * @param position 需要添加的视图位置
     * @return 添加的视图
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = this.views.get(position);
        // A view can have only one parent, and addView throws IllegalStateException if this page
        // is still attached elsewhere.
        container.addView(view);
        // 返回view对象
        return view;
    }

}
