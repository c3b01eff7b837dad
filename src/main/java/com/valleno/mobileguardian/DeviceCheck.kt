/*
 * Holds one device setting row, including its Settings intent action.
 */
package com.valleno.mobileguardian

data class DeviceCheck(
    val title: String,
    val observation: String,
    val settingsAction: String
)
