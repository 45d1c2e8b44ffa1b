/*
 * Runs register and unregister requests for one SdkInstance. The public registerUser and
 * unregisterUser methods check the SDK, remote and init configuration, then queue a blocking Job
 * that calls the private overload of the same name, and that overload hands the request to the
 * instance repository. A repository failure goes through retry, which re-runs the same overload on
 * a one-thread scheduler after 10 seconds until the count reaches 3, then reports failure. The
 * inProgress flag is shared by both flows, so a request made while another is active is dropped.
 * Results reach the caller through notifyListener, except when the SDK or app is disabled or a
 * request is in progress; in those cases the call just returns.
 */
package com.moengage.core.internal.user.registration

import android.content.Context
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.accountMetaForInstance
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.core.listeners.UserRegistrationListener
import com.moengage.core.model.user.registration.RegistrationData
import com.moengage.core.model.user.registration.RegistrationResult
import com.moengage.core.model.user.registration.RegistrationState
import com.moengage.core.model.user.registration.RegistrationType
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Handles user registration and un-registration task.
 * Also handles request retry and notifying listeners.
 */
class UserRegistrationHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_UserRegistrationHandler"

    /**
     * Created lazily by retry and replaced there once onAppClose has shut it down; it only runs
     * delayed retry attempts.
     */
    private var scheduler: ScheduledExecutorService? = null

    /**
     * Keeps track of the status variable for the unregister activity. This is required as there could be simultaneous and
     * conflicting request for registration and unregistration
     */
    internal var isUnRegisterInProgress = false
        private set

    /**
     * Set while a register or unregister request is running, and cleared when its success callback
     * finishes or retries run out; while it is true, both public methods return without notifying
     * the listener.
     */
    private var inProgress: Boolean = false

    /**
     * Registers the user to MoEngage.
     * @param data: user identifier
     * @param listener: callback for the status of the request
     */
    fun registerUser(data: String, listener: UserRegistrationListener) {
        try {
            sdkInstance.logger.log(4) {
                "$tag registerUser(): will try to register user"
            }

            // A disabled SDK or blocked app ends the call silently, with no listener callback and
            // no change to the stored state.
            if (!CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isSdkEnabled ||
                !sdkInstance.remoteConfig.isAppEnabled
            ) {
                sdkInstance.logger.log {
                    "$tag registerUser(): App is Blocked or SDK is not enabled"
                }
                return
            }
            // Unlike the disabled case, here the listener gets a FLOW_NOT_ENABLED failure and the
            // stored state is set to unregistered.
            if (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                sdkInstance.logger.log {
                    "$tag registerUser(): User cannot be registered without enabling the User registration."
                }
                handleRegisterFlowNotEnabled(
                    listener,
                    RegistrationType.REGISTER
                )
                return
            }

            // A request already running, whether register or unregister, makes this call return
            // without a callback.
            if (inProgress) {
                sdkInstance.logger.log {
                    "$tag registerUser(): User unregister is in progress, cannot register until unregister task is completed."
                }
                return
            }

            // The request itself runs on the task handler with retry count 0, so the catch below
            // only covers the checks and the submission.
            sdkInstance.taskHandler.submit(
                Job(tag = "TAG_USER_REGISTRATION_REGISTER_USER", isBlocking = true) {
                    sdkInstance.logger.log(3) {
                        "$tag registerUser() : will register user"
                    }
                    registerUser(data, listener, 0)
                }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag registerUser(): " }
        }
    }

    /**
     * Helper function to make the registration call.
     */
    private fun registerUser(data: String, listener: UserRegistrationListener, retryCount: Int) {
        // Each attempt sets inProgress, and each retry passes the count plus one so that retry can
        // end the chain.
        try {
            synchronized(UserRegistrationHandler::class.java) {
                inProgress = true
                // On success, registered is stored only when the result is SUCCESS, but the device
                // registration state is always marked true. inProgress is cleared before the
                // listener and modules are told. On failure, inProgress stays set, and retry
                // clears it only after the last attempt.
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).registerUser(
                    data = data,
                    onSuccess = {
                        sdkInstance.logger.log {
                            "$tag registerUser() : $it"
                        }
                        saveRegistrationState(it.result == RegistrationResult.SUCCESS)
                        CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler
                            .updateDeviceRegistrationState(context, true)
                        inProgress = false
                        notifyListener(listener, it)
                        notifyModulesIfRequired(it)
                    },
                    onFailure = {
                        retry(
                            listener, RegistrationType.REGISTER,
                            retryCount
                        ) { registerUser(data, listener, retryCount + 1) }
                    }
                )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag registerUser(): " }
        }
    }

    /**
     * Saves the registration data to the local storage.
     */
    private fun saveRegistrationState(isRegistered: Boolean) {
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .storeUserRegistrationState(isRegistered)
    }

    /**
     * Performs un-register operation on the user on the current identifier
     * @param data: user identifier
     * @param listener: callback for the status of the request
     */
    fun unregisterUser(data: String, listener: UserRegistrationListener) {
        try {
            sdkInstance.logger.log(4) {
                "$tag unregisterUser(): will try to unregister user"
            }
            // A disabled SDK or blocked app again ends the call with no callback.
            if (!CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isSdkEnabled ||
                !sdkInstance.remoteConfig.isAppEnabled
            ) {
                sdkInstance.logger.log {
                    "$tag registerUser(): App is Blocked or SDK is not enabled"
                }
                return
            }
            if (!sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): User registration config is not enabled. Cannot process further."
                }
                handleRegisterFlowNotEnabled(listener, RegistrationType.UNREGISTER)
                return
            }
            // Without a registered user in the repository, no request is sent and the listener
            // gets a USER_NOT_REGISTERED failure.
            if (!CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isUserRegistered) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): user is not registered, cannot process unregister"
                }
                notifyListener(
                    listener, RegistrationData(
                        accountMeta = accountMetaForInstance(sdkInstance),
                        registrationType = RegistrationType.UNREGISTER,
                        registrationState = RegistrationState.USER_NOT_REGISTERED,
                        result = RegistrationResult.FAILURE
                    )
                )
                return
            }

            // This check comes after the registered-state check, so an unregistered user still
            // gets a callback even while a request is running.
            if (inProgress) {
                sdkInstance.logger.log {
                    "$tag unregisterUser(): user registration is in progress, cannot process unregister until registration task is complete"
                }
                return
            }

            sdkInstance.taskHandler.submit(
                Job(tag = "TAG_USER_REGISTRATION_UNREGISTER_USER", isBlocking = true) {
                    sdkInstance.logger.log(3) {
                        "$tag unregisterUser() : will register user"
                    }
                    // inProgress is raised inside the job before syncData, so pending cards,
                    // reports and in-app data are sent while the current user's data still exists;
                    // isUnRegisterInProgress is only raised after that sync returns.
                    inProgress = true

                    syncData()
                    isUnRegisterInProgress = true
                    unregisterUser(data, listener, 0)
                }
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag unregisterUser(): " }
        }
    }

    /**
     * Helper function to make the un-register call.
     */
    private fun unregisterUser(data: String, listener: UserRegistrationListener, retryCount: Int) {
        try {
            synchronized(UserRegistrationHandler::class.java) {
                // On any success callback, both flags are cleared after the listener is notified.
                // Only a SUCCESS result stores unregistered and wipes module data, so a
                // non-success response leaves the user registered with data intact.
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).unregisterUser(
                    data = data,
                    onSuccess = {
                        sdkInstance.logger.log {
                            "$tag unregisterUser() : $it"
                        }
                        if (it.result == RegistrationResult.SUCCESS) {
                            saveRegistrationState(false)
                        }
                        clearDataIfRequired(it)
                        notifyListener(listener, it)
                        inProgress = false
                        isUnRegisterInProgress = false
                    },
                    onFailure = {
                        retry(
                            listener, RegistrationType.UNREGISTER, retryCount
                        ) { unregisterUser(data, listener, retryCount + 1) }
                    }
                )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag unregisterUser(): " }
        }
    }

    /**
     * Starts the retry process for the the given registration type. will notify the listener if no more retries are available.
     */
    private fun retry(
        listener: UserRegistrationListener,
        type: RegistrationType,
        retryCount: Int = 0,
        function: () -> Unit
    ) {
        try {
            synchronized(UserRegistrationHandler::class.java) {
                // retryCount starts at 0, so failures at counts 0, 1 and 2 each schedule another
                // attempt 10 seconds later, and a failure at count 3 ends it. That makes four
                // attempts, with the final callback about 30 seconds plus request time after the
                // first.
                if (retryCount < 3) {
                    sdkInstance.logger.log(4) {
                        "$tag retry(): Scheduling user registration "
                    }
                    // A null or shut-down scheduler is replaced with a fresh one-thread pool, so
                    // retries keep working after onAppClose.
                    if (scheduler == null || scheduler?.isShutdown == true) {
                        scheduler = Executors.newScheduledThreadPool(1)
                    }
                    scheduler?.schedule(Runnable { function() }, 10L, TimeUnit.SECONDS)
                    return
                }

                sdkInstance.logger.log(4) {
                    "$tag retry(): retry $type failed."
                }
                // The reported state is the one the user is left in: still REGISTERED after a
                // failed unregister, and UNREGISTERED after a failed register.
                val data = RegistrationData(
                    accountMeta = accountMetaForInstance(sdkInstance),
                    registrationType = type,
                    registrationState = if (type == RegistrationType.UNREGISTER) RegistrationState.REGISTERED else RegistrationState.UNREGISTERED,
                    result = RegistrationResult.FAILURE
                )
                // Resetting the flags here lets new requests through after the last failed
                // attempt. A failed register also stores unregistered, while a failed unregister
                // leaves the stored state as it was.
                inProgress = false
                if (type == RegistrationType.UNREGISTER) {
                    isUnRegisterInProgress = false
                } else {
                    saveRegistrationState(false)
                }

                notifyListener(listener, data)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag retry(): " }
        }
    }

    /**
     * Notifies the listener if the registration flow is not enabled.
     */
    private fun handleRegisterFlowNotEnabled(
        listener: UserRegistrationListener,
        type: RegistrationType
    ) {
        // Both flows use this, so even an unregister call with the flow disabled stores the user
        // as unregistered before reporting FLOW_NOT_ENABLED.
        val data = RegistrationData(
            accountMeta = accountMetaForInstance(sdkInstance),
            registrationType = type,
            registrationState = RegistrationState.FLOW_NOT_ENABLED,
            result = RegistrationResult.FAILURE
        )
        saveRegistrationState(false)
        notifyListener(listener, data)
    }

    /**
     * Syncs the pending cards, reports and in-app data to the server.
     */
    private fun syncData() {
        sdkInstance.logger.log {
            "$tag syncData(): will sync data"
        }
        // Called in the unregister job before the request. The steps run in order: cards are
        // synced, then reports are batched and synced, then in-app data is synced.
        CardManager.syncData(context, sdkInstance)
        ReportsManager.batchAndSyncData(context, sdkInstance)
        InAppManager.syncData(context, sdkInstance)
    }

    /**
     * Clears the user data if the request was successful.
     * @param registrationData contains the result metadata for the completed request.
     */
    private fun clearDataIfRequired(registrationData: RegistrationData) {
        try {
            sdkInstance.logger.log {
                "$tag clearDataIfRequired(): will clear data. "
            }
            // Only SUCCESS triggers the wipe. A failure inside clearData is logged here, and the
            // caller still notifies the listener and clears its flags.
            if (registrationData.result == RegistrationResult.SUCCESS) {
                clearData()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag clearDataIfRequired(): " }
        }
    }

    /**
     * Helper function to clear all the data
     */
    private fun clearData() {
        sdkInstance.logger.log {
            "$tag clearData(): will clear data"
        }
        // Module stores and files are cleared first and the repository's own data last; an
        // exception stops the remaining steps and is caught by clearDataIfRequired.
        CardManager.clearData(context, sdkInstance)
        InAppManager.clearData(context, sdkInstance)
        PushManager.clearData(context, sdkInstance)
        PushAmpManager.clearData(context, sdkInstance)
        RttManager.clearData(context, sdkInstance)
        FileManager(context, sdkInstance).clearFiles()
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()
    }

    /**
     * Notifies the listener on registration completion.
     */
    private fun notifyListener(
        listener: UserRegistrationListener,
        registrationData: RegistrationData
    ) {
        sdkInstance.logger.log {
            "$tag notifyListener() :  will notify"
        }
        // The listener call is queued on the task handler and then handed to postOnMainThread, so
        // onComplete runs after this method returns rather than inline in the repository callback;
        // the catch covers only the posting step.
        sdkInstance.taskHandler.submitRunnable(
            Runnable {
                try {
                    postOnMainThread { listener.onComplete(registrationData) }
                } catch (t: Throwable) {
                    sdkInstance.logger.log(1, t) { "$tag notifyListener() : " }
                }
            }
        )
    }

    /**
     * Performed action needed when the app is closed.
     */
    fun onAppClose() {
        try {
            // Only a live scheduler is shut down; retry creates a new one on the next failure.
            if (scheduler != null && scheduler?.isShutdown != true) {
                sdkInstance.logger.log {
                    "$tag onAppBackground() : Shutting down scheduler."
                }
                // shutdown lets a retry waiting in the scheduler still run and report, then frees
                // the thread.
                scheduler?.shutdown()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag onAppBackground() : " }
        }
    }

    /**
     * Notifies all modules on a successful registration. The modules are notified as they will be required
     * to sync their pending data for this user identifier.
     */
    private fun notifyModulesIfRequired(registrationData: RegistrationData) {
        // Non-success results skip module notification. On success, the controller's
        // onUserRegistrationSuccessful runs in its own blocking job, queued after the listener
        // callback has been queued.
        if (registrationData.result == RegistrationResult.SUCCESS) {
            sdkInstance.taskHandler.submit(
                Job(tag = "TAG_NOTIFY_MODULES_USER_REGISTRATION_SUCCESS", isBlocking = true) {
                    try {
                        sdkInstance.logger.log {
                            "$tag notifyModulesIfRequired() : will notify modules."
                        }
                        CoreInstanceProvider.getControllerForInstance(sdkInstance)
                            .onUserRegistrationSuccessful(context)
                    } catch (t: Throwable) {
                        sdkInstance.logger.log(1, t) { "$tag notifyModulesIfRequired() : " }
                    }
                }
            )
        }
    }
}
