/*
 * Exposes the library's LockManager singleton, which is captured once when the companion object is
 * first used.
 */
package com.cydaren.incometax

import com.github.omadahealth.lollipin.lib.managers.LockManager

class AppLockManager: LockManager<CustomPinActivity>() {

    companion object {
        private val instance = LockManager.getInstance()

        fun getInstance() : LockManager<*> {
            return instance
        }
    }

}
