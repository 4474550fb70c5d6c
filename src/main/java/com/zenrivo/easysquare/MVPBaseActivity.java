/*
 * Subclasses supply the presenter through createPresenter, which onCreate calls only after the
 * superclass setup. The presenter then lives in the protected field until onDestroy.
 */
package com.zenrivo.easysquare;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

/**
 * A screen with a presenter (Model-View-Presenter): the presenter is created with the screen,
 * attached to it as its view, and detached and destroyed with it.
 */
public abstract class MVPBaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends AppCompatActivity implements MvpView {

    protected P presenter;

    public abstract P createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        // The cast is unchecked: the subclass itself must implement V, or the presenter is handed
        // a view of the wrong type.
        presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is detached before the presenter is destroyed, so destroy runs with no view
        // attached.
        presenter.detachView();
        presenter.destroy();
    }
}
