/*
 * Handles Firebase Cloud Messaging events for the app: new push tokens are sent to the server for
 * the signed-in account, and incoming data messages are passed on as a map to the user library
 * bridge. registerToken is the registration path. It returns early when the token is missing, when
 * it matches the value saved under "pref_registered_fcm_token" in default shared preferences, or
 * when there is no account name. Only a successful server call writes that preference, so repeated
 * or failed attempts try again on the next token event.
 */
package com.lorvato.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvato.MainApplication
import com.lorvato.api.UserApi
import com.lorvato.bridges.UserLibraryBridge
import com.lorvato.helpers.AppLogger
import com.lorvato.models.PushToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject

class PushNotificationService : FirebaseMessagingService() {

    companion object {
        private val TAG = PushNotificationService::class.java.simpleName

        fun onTokenRegistered(logHelper: AppLogger, preferences: SharedPreferences, token: String?) {
            // Runs only from the success callback, so the saved value always reflects a token the
            // server accepted.
            preferences.edit().putString("pref_registered_fcm_token", token).apply()
            logHelper.log("info", TAG, "Push notification token successfully registered")
        }

        fun onRegistrationError(logHelper: AppLogger, throwable: Throwable) {
            logHelper.log("error", TAG, "Error occured while registering push notification")
            logHelper.log("error", TAG, throwable.message)
        }

        fun onRegistrationComplete(logHelper: AppLogger) {
            logHelper.log("info", TAG, "Push notification token registration process complete")
        }

        /**
         * Checks run in a fixed order: token present, not already registered, then account known.
         * For example, if token "abc" is already saved, the method logs and returns without a
         * network call.
         */
        fun registerToken(context: Context?, token: String?) {
            val logHelper = AppLogger.getInstance(context)

            if (token == null || token.isEmpty()) {
                logHelper.log("error", TAG, "Push notification token is empty")
                return
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(context);
            val registeredToken: String? = preferences
                .getString("pref_registered_fcm_token", "");

            // Skip registration when this token was already sent to the server
            if (registeredToken.equals(token)) {
                logHelper.log("info", TAG, "Push notification token is already up to date")
                return
            }

            val pushToken = PushToken("android_fcm", token);
            val api = UserApi.getInstance();

            // No preference is written on this path, so once an account exists, a later call with
            // the same token still registers it.
            val accountName = AccountHelper.getAccountName(context)
            if (accountName == null || accountName.isEmpty()) {
                logHelper.log("error", TAG, "Empty user account / not logged in yet")
                return
            }

            // The request runs on the io scheduler and its callbacks on the main thread. The error
            // callback only logs, leaving the saved token unchanged.
            api.registerPushToken(accountName, pushToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onTokenRegistered(logHelper, preferences, token) },
                    { error -> onRegistrationError(logHelper, error) },
                    { onRegistrationComplete(logHelper) }
                )
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val logHelper = AppLogger.getInstance(applicationContext)
        logHelper.log("info", TAG, "message received ${remoteMessage.data}")

        val app = this.application as MainApplication
        // This string form of the data map is used only for the blank check below.
        val notificationData = remoteMessage.data.toString()

        if (notificationData.isBlank()) {
            return;
        }

        try {
            // Builds the JSON from the message's key-value pairs and converts it for the bridge.
            // Both catches only log, so a malformed payload ends the handling without throwing out
            // of the service.
            val jsonData = JSONObject(remoteMessage.data)
            val dataMap = JsonConverter.toWritableMap(jsonData);
            UserLibraryBridge.serverSideLibraryUpdateTriggered(app, applicationContext, dataMap)
        } catch (e: JSONException) {
            logHelper.log("error", TAG, e.localizedMessage)
        } catch (e: Exception) {
            logHelper.log("error", TAG, e.localizedMessage)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val logHelper = AppLogger.getInstance(applicationContext)
        logHelper.log("info", TAG, "New push token received")

        // Duplicate tokens and missing accounts are filtered inside registerToken, so this call
        // can be made on every token event.
        registerToken(baseContext, token)
    }
}
