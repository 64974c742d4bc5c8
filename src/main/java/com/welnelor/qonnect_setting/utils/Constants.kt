/*
 * Holds the shared network name, password, device URL builders and intent extra keys.
 */
package com.welnelor.qonnect_setting.utils

const val Q_SSID = "QHomeAP"
const val DIRECT_Q_SSID = "DIRECT-QHomeAP"
const val Q_PASSWORD = "qhome123"
fun getIpAddress(isHttp: Boolean) : String {
    return if (isHttp) "http://192.168.100.1:7000" else "https://192.168.100.1:7000"
}
/**
 * Appends endPosition as the last dotted part of ipAddress, using the same port and scheme choice
 * as getIpAddress.
 */
fun getUSBIpAddress(ipAddress: String, endPosition: Int, isHttp: Boolean) : String {
   return if(isHttp) "http://$ipAddress.$endPosition:7000" else "https://$ipAddress.$endPosition:7000"
}

const val EXTRA_TYPE = "type"
const val EXTRA_IP = "ip"
