/*
 * Exercises UserRegistrationHandler against a stub server: successful and refused registration,
 * disabled flows, retries against a dead address and on app close, unregistering with data
 * cleared, and refused unregisters. Each test builds its instance with newSdkInstance, which drops
 * the objects cached for that app id, so earlier tests leave no repository or accessor behind.
 * Outcomes are collected through Results on the main looper and checked against the server's user
 * set and the stored flags.
 */
package com.moengage.core.internal.user.registration

import com.moengage.Results
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult.FAILURE
import com.moengage.core.model.user.registration.RegistrationResult.SUCCESS
import com.moengage.core.model.user.registration.RegistrationState.FLOW_NOT_ENABLED
import com.moengage.core.model.user.registration.RegistrationState.REGISTERED
import com.moengage.core.model.user.registration.RegistrationState.UNREGISTERED
import com.moengage.core.model.user.registration.RegistrationState.USER_NOT_REGISTERED
import com.moengage.core.model.user.registration.RegistrationType.REGISTER
import com.moengage.core.model.user.registration.RegistrationType.UNREGISTER
import com.moengage.drain
import com.moengage.newSdkInstance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UserRegistrationHandlerTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * JUnit builds a new test object per test method, so each test gets its own server, stopped in
     * stopServer.
     */
    private val server = StubServer()

    @After
    fun stopServer() = server.stop()

    /**
     * Reads through the provider's cache, so it sees the preferences file named by the app id.
     */
    private fun repository(sdkInstance: SdkInstance) = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)

    /**
     * Returns the single result, or null when none arrives within ten seconds or more than one
     * arrives.
     */
    private fun register(handler: UserRegistrationHandler, userId: String) =
        Results().also { handler.registerUser(userId, it) }.await()

    private fun unregister(handler: UserRegistrationHandler, userId: String) =
        Results().also { handler.unregisterUser(userId, it) }.await()

    @Test
    fun registerUserRegistersTheUserOnTheServer() {
        val sdkInstance = newSdkInstance(server.baseUrl)

        val data = register(UserRegistrationHandler(context, sdkInstance), "user-1")

        // REGISTER with SUCCESS maps to REGISTERED in CoreRepository, and the flag and server set
        // must agree.
        assertEquals(RegistrationData(AccountMeta("app-1"), REGISTER, REGISTERED, SUCCESS), data)
        assertTrue(repository(sdkInstance).isUserRegistered)
        assertEquals(setOf("user-1"), server.usersOf("app-1"))
    }

    @Test
    fun blankUserIdIsRefusedByTheServer() {
        val sdkInstance = newSdkInstance(server.baseUrl)

        val data = register(UserRegistrationHandler(context, sdkInstance), " ")

        // A refused REGISTER maps to UNREGISTERED, and no registered flag may be stored.
        assertEquals(RegistrationData(AccountMeta("app-1"), REGISTER, UNREGISTERED, FAILURE), data)
        assertFalse(repository(sdkInstance).isUserRegistered)
    }

    @Test
    fun registrationOrAppDisabledSendsNothing() {
        // With registration disabled the expected answer is FLOW_NOT_ENABLED with FAILURE, and no
        // request is checked for.
        val notEnabled = newSdkInstance(server.baseUrl, isRegistrationEnabled = false)
        assertEquals(
            RegistrationData(AccountMeta("app-1"), REGISTER, FLOW_NOT_ENABLED, FAILURE),
            register(UserRegistrationHandler(context, notEnabled), "user-1")
        )

        val appDisabled = newSdkInstance(server.baseUrl, isAppEnabled = false)
        val results = Results()
        UserRegistrationHandler(context, appDisabled).registerUser("user-1", results)
        // drain waits for the blocking jobs queued so far and the main looper, so the empty checks
        // below do not race the handler.
        appDisabled.drain()
        assertTrue(results.received.isEmpty())
        assertTrue(server.usersOf("app-1").isEmpty())
    }

    @Test
    fun failedRequestIsRetriedThreeTimesEvenIfTheAppCloses() {
        // Binding port 0 picks a free port and closing it leaves nothing listening, so every
        // request to this address gets no answer.
        val deadUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val retried = newSdkInstance(deadUrl, appId = "app-retried")
        // Separate app ids keep cached objects apart and give separate log tags,
        // MoEngage_app-retried and MoEngage_app-closed.
        val closed = newSdkInstance(deadUrl, appId = "app-closed")
        val retriedResults = Results()
        val closedResults = Results()
        val closedHandler = UserRegistrationHandler(context, closed)
        val started = System.currentTimeMillis()

        UserRegistrationHandler(context, retried).registerUser("user-1", retriedResults)
        closedHandler.registerUser("user-1", closedResults)
        // Polls for up to 500 rounds of 20 ms for a log line containing "Scheduling" under the
        // closed app's tag, so onAppClose comes after a retry is planned.
        repeat(500) {
            if (ShadowLog.getLogsForTag("MoEngage_app-closed").none { it.msg.contains("Scheduling") }) Thread.sleep(20)
        }
        closedHandler.onAppClose()

        // Waits up to 45 seconds, since the expected FAILURE comes only after the retries.
        assertEquals(
            RegistrationData(AccountMeta("app-retried"), REGISTER, UNREGISTERED, FAILURE),
            retriedResults.await(45)
        )
        // The result must arrive at least 30 000 ms after the two register calls started.
        assertTrue(System.currentTimeMillis() - started >= 30_000)
        assertFalse(repository(retried).isUserRegistered)
        // After onAppClose, the closed app's result is expected within five seconds, without
        // waiting out the retry schedule.
        assertEquals(
            RegistrationData(AccountMeta("app-closed"), REGISTER, UNREGISTERED, FAILURE),
            closedResults.await(5)
        )
    }

    @Test
    fun unregisterUserUnregistersAndClearsTheData() {
        val sdkInstance = newSdkInstance(server.baseUrl)
        val handler = UserRegistrationHandler(context, sdkInstance)
        register(handler, "user-1")
        CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance).keyValueStore.put("key", "value")
        // The file sits in filesDir/app-1, the folder FileManager deletes for this app id.
        val file = File(context.filesDir, "app-1/file").apply { parentFile!!.mkdirs(); writeText("data") }

        val data = unregister(handler, "user-1")

        // UNREGISTER with SUCCESS maps to UNREGISTERED.
        assertEquals(RegistrationData(AccountMeta("app-1"), UNREGISTER, UNREGISTERED, SUCCESS), data)
        assertFalse(repository(sdkInstance).isUserRegistered)
        assertTrue(server.usersOf("app-1").isEmpty())
        // The key written before unregistering must be gone, so the key-value store was cleared.
        assertNull(CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance).keyValueStore.get("key"))
        assertFalse(file.exists())
    }

    @Test
    fun unregisterIsRefusedForAnUnregisteredUserOrAnUnknownId() {
        val sdkInstance = newSdkInstance(server.baseUrl)
        val handler = UserRegistrationHandler(context, sdkInstance)
        val keyValueStore = CoreInstanceProvider.getDataAccessorForInstance(context, sdkInstance).keyValueStore
        register(handler, "user-1")
        // Only the local flag is cleared; the server still holds user-1.
        repository(sdkInstance).storeUserRegistrationState(false)
        assertEquals(
            RegistrationData(AccountMeta("app-1"), UNREGISTER, USER_NOT_REGISTERED, FAILURE),
            unregister(handler, "user-1")
        )
        // USER_NOT_REGISTERED must come without any change on the server.
        assertEquals(setOf("user-1"), server.usersOf("app-1"))

        repository(sdkInstance).storeUserRegistrationState(true)
        keyValueStore.put("key", "value")
        // user-2 is unknown to the server; a refused UNREGISTER maps to REGISTERED.
        assertEquals(
            RegistrationData(AccountMeta("app-1"), UNREGISTER, REGISTERED, FAILURE),
            unregister(handler, "user-2")
        )
        assertTrue(repository(sdkInstance).isUserRegistered)
        // A refused unregister must keep both the flag and the stored data.
        assertEquals("value", keyValueStore.get("key")?.value)
        assertEquals(setOf("user-1"), server.usersOf("app-1"))
    }
}
