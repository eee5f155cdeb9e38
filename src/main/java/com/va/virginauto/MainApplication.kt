/*
 * Gives React Native one host, whose only package is AppPackage, so the host loads the app's
 * modules from it.
 */
package com.va.virginauto

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost() {
        override fun getPackages(): List<ReactPackage> = listOf(AppPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
