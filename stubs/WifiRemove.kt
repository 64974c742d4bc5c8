// Stand-in for the WifiUtils library's removal callback types (not served by the registries).
package com.thanosfisherman.wifiutils.wifiRemove

enum class RemoveErrorCode { COULD_NOT_REMOVE }

interface RemoveSuccessListener {
    fun success()

    fun failed(errorCode: RemoveErrorCode)
}
