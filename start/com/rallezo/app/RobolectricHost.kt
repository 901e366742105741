// The host's part of running RalleZo under Robolectric, as Android would do it: the backend stand-in
// with the app pointed at it, the notification permission a user grants, and the services the app starts
// created, started and destroyed. Used by the start run (StartApp) and by the tests.
package com.rallezo.app

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.rallezo.stubs.BackendStandIn
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object RobolectricHost {
    /**
     * Keyed by service class name, so a later intent for the same class reaches the controller
     * (and service instance) already created.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * One counter across all services, so every startCommand gets a new start id.
     */
    private var startId = 0

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the backend stand-in and points the app at it (rallezo.api_base_url). */
    fun startBackend(dataFile: File? = null): BackendStandIn =
        (if (dataFile == null) BackendStandIn() else BackendStandIn(dataFile)).also {
            // Set before the activity rule launches the app. StartApp calls this from a field
            // initializer that runs ahead of the rule.
            System.setProperty("rallezo.api_base_url", it.baseUrl)
        }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Delivers each intent the app passed to startService/startForegroundService; true if any was. */
    fun pumpServices(): Boolean {
        var delivered = false
        while (true) {
            // Reading nextStartedService removes it from the queue, so the loop also drains
            // intents started during a delivery.
            val intent = shadowOf(app).nextStartedService ?: return delivered
            deliver(intent)
            delivered = true
        }
    }

    /** Delivers an intent to its service, creating the service on first use; a service that stopped itself is destroyed. */
    fun deliver(intent: Intent) {
        // Intents without an explicit component are dropped.
        val name = intent.component?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
        // A service that called stopSelf is destroyed and forgotten, so its next intent creates a
        // new instance.
        if (shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            services.remove(name)
        }
    }

    fun <T : Service> runningService(type: Class<T>): T? = services[type.name]?.get()?.let(type::cast)

    fun reset() {
        services.values.forEach { it.destroy() }
        services.clear()
    }
}
