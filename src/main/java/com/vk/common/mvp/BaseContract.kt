package com.vk.common.mvp

/**
 * Base of the screens' view/presenter contracts.
 */
interface BaseContract {

    /** A presenter that a view drives. */
    interface PresenterContract
}
