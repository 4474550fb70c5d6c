/*
 * Keeps the onboarding pager's adapter, page count and current page across configuration changes.
 * The screen writes these values itself; nothing here checks that currentPage stays below
 * pageCount.
 */
package com.zenrivo.easysquare.usecases.onboarding.viewmodel;

import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.usecases.onboarding.OnBoardingAdapter;

/**
 * The onboarding pager's state: its adapter, the number of pages (intro pages plus the landing
 * page) and the page last shown.
 */
public class OnBoardingViewModel extends ViewModel {

    private OnBoardingAdapter adapter;
    private int pageCount;
    /**
     * Zero until setCurrentPage is called, so a fresh model starts on the first page.
     */
    private int currentPage;

    public OnBoardingAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(OnBoardingAdapter adapter) {
        this.adapter = adapter;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
