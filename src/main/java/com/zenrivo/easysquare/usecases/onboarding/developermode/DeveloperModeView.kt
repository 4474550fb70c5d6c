package com.zenrivo.easysquare.usecases.onboarding.developermode

import com.hannesdorfmann.mosby3.mvp.MvpView

/**
 * The developer mode screen as its presenter sees it.
 */
interface DeveloperModeView : MvpView
