package com.moengage

import android.os.Looper
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.RemoteConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.UserRegistrationConfig
import com.moengage.core.listeners.UserRegistrationListener
import com.moengage.core.model.user.registration.RegistrationData
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A new SDK instance, added to SdkInstanceManager, with the objects kept for its app id by earlier tests dropped.
 */
fun newSdkInstance(
    baseUrl: String,
    appId: String = "app-1",
    isRegistrationEnabled: Boolean = true,
    isAppEnabled: Boolean = true
): SdkInstance {
    CoreInstanceProvider.repositories.remove(appId)
    CoreInstanceProvider.controllers.remove(appId)
    CoreInstanceProvider.dataAccessors.remove(appId)
    return SdkInstance(
        InstanceMeta(appId),
        InitConfig(baseUrl, UserRegistrationConfig(isRegistrationEnabled)),
        RemoteConfig(isAppEnabled)
    ).also { SdkInstanceManager.addInstance(it) }
}

/**
 * Waits for the blocking jobs submitted so far, then runs what was posted to the main thread.
 */
fun SdkInstance.drain() {
    val done = CountDownLatch(1)
    taskHandler.submit(Job("TEST_DRAIN", true) { done.countDown() })
    done.await(10, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Collects what the listener is told; it fails to collect anything when called off the main thread.
 */
class Results : UserRegistrationListener {

    val received = mutableListOf<RegistrationData>()

    override fun onComplete(data: RegistrationData) {
        check(Looper.myLooper() == Looper.getMainLooper())
        received.add(data)
    }

    /**
     * Runs the main thread until the listener has been told something, for at most [seconds].
     */
    fun await(seconds: Long = 10): RegistrationData? {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return received.singleOrNull()
    }
}
