/*
 * Lists the two kinds of link a connection can use.
 */
package com.welnelor.qonnect_setting.utils

enum class ConnectType{
    WIFI,
    USB
}
