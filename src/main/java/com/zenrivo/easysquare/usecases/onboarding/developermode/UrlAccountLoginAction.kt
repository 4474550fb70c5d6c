/*
 * Binds a row's data to the presenter's login at construction time.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode

import com.zenrivo.easysquare.database.data.BaseUrlAccountData

/**
 * The login button of a stored server and account row: logs in with that row's account on its
 * server.
 */
class UrlAccountLoginAction(
    private val presenter: DeveloperModePresenter,
    private val data: BaseUrlAccountData
) : (BaseUrlAccountData) -> Unit {

    /**
     * The item passed in is ignored; login always uses the data given to the constructor.
     */
    override fun invoke(item: BaseUrlAccountData) {
        presenter.setLogin(data)
    }
}
