/*
 * A two-page pager adapter in which each page is a new BrowserItemView for the same document. Each
 * new page sets the pager's layout height to the page's measured height. Subclasses supply the
 * rename and delete actions.
 */
package com.ralderia.home.photo2pdf.browser;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.home.photo2pdf.views.BrowserItemView;
import com.pellenia.android.appframework.Document;

/**
 * Two-page adapter that shows a BrowserItemView for the given Document
 * on each page; subclasses handle deleting and renaming it.
 *
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    private Document document = null;

    public ViewPagerAdapter(Document document) {
        this.document = document;
    }

    protected abstract void delete();
    protected abstract void rename();

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE makes the pager rebuild its pages whenever its data changes,
        // instead of keeping existing page views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BrowserItemView pageView = null;
        ViewPager v = (ViewPager)container;

        pageView =  new BrowserItemView(container.getContext());
        pageView.setItem(document);

        pageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pager's layout height is changed directly to the page's measured height, so the
        // row's height follows its content.
        v.getLayoutParams().height = pageView.getMeasuredHeight();

        container.addView(pageView);

        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page is removed by its position among the container's children.
        container.removeViewAt(position);
    }

}
