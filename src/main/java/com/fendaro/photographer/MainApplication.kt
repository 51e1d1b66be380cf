/*
 * Creates the app-wide scope, builds the services in onCreate and cancels the scope in
 * onTerminate.
 */
package com.fendaro.photographer

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class MainApplication : Application() {
    /**
     * Reading it before onCreate throws; only this class can assign it.
     */
    lateinit var services: DefaultServices
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()

        services = DefaultServices(
            context = this,
            scope = applicationScope,
        )
    }

    override fun onTerminate() {
        super.onTerminate()

        // Cancel owned scope

        applicationScope.cancel()
    }
}
