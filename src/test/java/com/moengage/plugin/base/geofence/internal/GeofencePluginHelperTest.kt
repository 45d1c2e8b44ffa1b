/*
 * Tests GeofencePluginHelper, which takes a JSON payload naming app-1 as a string or a JSONObject,
 * against the stub server's fences and DeviceGeofencing's watched map. Each test object gets a new
 * server and an SDK instance from newSdkInstance, with the app's cached objects dropped. Each test
 * starts with an empty watched map, and drain waits for the queued geofence jobs before anything
 * is asserted. Stored state is read back through a new LocalRepositoryImpl over the cached
 * DataAccessor.
 */
package com.moengage.plugin.base.geofence.internal

import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.drain
import com.moengage.geofence.internal.model.GeofenceIdentifiers
import com.moengage.geofence.internal.repository.local.LocalRepositoryImpl
import com.moengage.newSdkInstance
import device.geofencing.DeviceGeofencing
import device.geofencing.Fence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class GeofencePluginHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    private val server = StubServer()

    /**
     * A field initializer, so it runs once per test object, which means once per test.
     */
    private val sdkInstance = newSdkInstance(server.baseUrl)

    private val payload = """{"accountMeta":{"appId":"app-1"}}"""

    private val helper = GeofencePluginHelper()

    /**
     * watched is reached statically, so it is emptied before each test.
     */
    @Before
    fun forgetFences() = DeviceGeofencing.watched.clear()

    @After
    fun stopServer() = server.stop()

    private fun localRepository(sdkInstance: SdkInstance = this.sdkInstance) = LocalRepositoryImpl(
        context,
        CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance),
        sdkInstance
    )

    /**
     * Stores only the local flag and sends no request; with registration enabled by default, start
     * needs it.
     */
    private fun registerUser() = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        .storeUserRegistrationState(true)

    @Test
    fun startWatchesTheAppsFences() {
        registerUser()

        helper.startGeofenceMonitoring(context, payload)
        sdkInstance.drain()

        // The two fences the stub server returns for app-1, keyed by geoId.
        assertEquals(
            mapOf(
                "office" to Fence("office", 52.52, 13.405, 200.0),
                "store" to Fence("store", 52.5163, 13.3777, 150.0)
            ),
            DeviceGeofencing.watched
        )
        assertEquals(
            listOf(GeofenceIdentifiers("office", "office-welcome"), GeofenceIdentifiers("store", "store-offer")),
            localRepository().getFenceIdentifiers().sortedBy { it.geoId }
        )
        // Any stored sync time is above zero; nothing stored reads 0.
        assertTrue(localRepository().getLastSyncTime() > 0)
        assertTrue(localRepository().isGeofenceSyncEnabled())
    }

    @Test
    fun stopForgetsTheWatchedFences() {
        registerUser()
        helper.startGeofenceMonitoring(context, JSONObject(payload))
        sdkInstance.drain()

        helper.stopGeofenceMonitoring(context, JSONObject(payload))
        sdkInstance.drain()

        assertTrue(DeviceGeofencing.watched.isEmpty())
        assertTrue(localRepository().getFenceIdentifiers().isEmpty())
        assertFalse(localRepository().isGeofenceSyncEnabled())
    }

    @Test
    fun unusablePayloadOrUnregisteredUserChangesNothing() {
        // A blank payload, malformed JSON, an unknown app id and a valid payload for an
        // unregistered user must all leave everything unchanged.
        for (ignored in listOf(" ", "{accountMeta", """{"accountMeta":{"appId":"no-such-app"}}""", payload)) {
            helper.startGeofenceMonitoring(context, ignored)
        }
        sdkInstance.drain()

        assertTrue(DeviceGeofencing.watched.isEmpty())
        assertTrue(localRepository().getFenceIdentifiers().isEmpty())
        assertEquals(0L, localRepository().getLastSyncTime())
        // The sync flag stays false because the storage check comes before it is stored.
        assertFalse(localRepository().isGeofenceSyncEnabled())
    }

    @Test
    fun laterCampaignIdWinsForOneGeoId() {
        assertTrue(localRepository().getFenceIdentifiers().isEmpty())

        // Two identifiers share the geoId "office"; only the later campaign is expected to remain.
        localRepository().storeFenceIdentifiers(
            listOf(GeofenceIdentifiers("office", "first"), GeofenceIdentifiers("office", "second"))
        )

        assertEquals(listOf(GeofenceIdentifiers("office", "second")), localRepository().getFenceIdentifiers())
    }
}
