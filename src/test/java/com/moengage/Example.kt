/*
 * Drives the registration handler and the geofence plugin helper against one stub server and one
 * SDK instance for app-1. After each step it waits: Results.await pumps the main looper until the
 * listener answers, and drain waits for the queued geofence jobs.
 */
package com.moengage

import com.moengage.core.internal.user.registration.UserRegistrationHandler
import com.moengage.plugin.base.geofence.internal.GeofencePluginHelper
import device.geofencing.DeviceGeofencing
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

/**
 * The example, run by the README's second command: registers a user, watches the app's geofences, stops, and
 * unregisters the user, all against the stub server, printing what each step got back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val server = StubServer()
        val sdkInstance = newSdkInstance(server.baseUrl)
        val handler = UserRegistrationHandler(context, sdkInstance)
        val plugin = GeofencePluginHelper()
        // Names app-1, the app id newSdkInstance added, so the plugin finds that instance.
        val payload = """{"accountMeta":{"appId":"app-1"}}"""

        val registered = Results().also { handler.registerUser("demo-user", it) }.await()
        println("REGISTER: ${registered?.registrationState}/${registered?.result}; server holds ${server.usersOf("app-1")}")
        // newSdkInstance enables registration by default, and GeofencePluginHelperTest expects
        // start to change nothing for an unregistered user, so registering comes first.
        plugin.startGeofenceMonitoring(context, payload)
        sdkInstance.drain()
        // Sorted so the printed order does not depend on the map's order.
        println("Watched after start: ${DeviceGeofencing.watched.values.sortedBy { it.requestId }}")
        plugin.stopGeofenceMonitoring(context, payload)
        sdkInstance.drain()
        println("Watched after stop: ${DeviceGeofencing.watched.values}")
        val unregistered = Results().also { handler.unregisterUser("demo-user", it) }.await()
        println("UNREGISTER: ${unregistered?.registrationState}/${unregistered?.result}; server holds ${server.usersOf("app-1")}")
        server.stop()
    }
}
