/*
 * Holds the current user's session in memory and mirrors it in the "userInfo" preferences, with
 * email and password encrypted through CryptoUtil. On construction it loads the stored values and,
 * for a remembered user, points fileHandler at a private directory named after the user ID.
 * Callers set the public fields and then call saveCredentials, which persists them and passes the
 * IDs on to analytics and crash reporting. resetCredentials clears the session and everything
 * stored except clientId.
 */
package com.elsario.zoomrx

import android.content.Context
import com.elsario.zoomrx.log.ZLog
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion
import com.elsario.zoomrx.util.CryptoUtil

/**
 * Persists user credentials and provides it when the application needs it.
 */
class UserManager constructor(private val sAppContext: ZoomRxApp, private val cryptoUtil: CryptoUtil) {
    private val appContainer: AppContainerInterface = sAppContext.appContainer
    val sharedPreferencesName: String = "userInfo"
    /**
     * The handlers are read from appContainer once at construction, so they must already exist
     * when UserManager is built.
     */
    private val analyticsHandler = appContainer.analyticsHandler
    private val crashlyticsHandler = appContainer.crashlyticsHandler
    var isCredentialSaved: Boolean = false
    var email: String? = null
    var password: String? = null
    var userId: String? = null
    var token: String? = null
    var clientId: String? = null
    var tvRecordingReminderDisabled: Boolean = false

    init {
        initialize()
    }

    /**
     * For example, userId "42" gives "user_42", and a null userId gives "user_null".
     */
    fun getAlias(): String {
        return "user_$userId"
    }

    private fun initialize() {
        retrieveCredentials()
        // retrieveCredentials must run first, because the directory depends on the loaded
        // isCredentialSaved and userId.
        setUserDirPath()
    }

    internal fun setUserDirPath() {
        if (isCredentialSaved)
            // getDir creates the directory if it is missing, so each remembered user gets a
            // separate private folder.
            appContainer.fileHandler.userDirPath = sAppContext.getDir(getAlias(), Context.MODE_PRIVATE).absolutePath
    }

    fun saveCredentials(): Boolean {
        try {
            val encryptedEmail = cryptoUtil.encrypt(sAppContext, email)
            val encryptedPassword = cryptoUtil.encrypt(sAppContext, password)
            // If either value fails to encrypt, nothing is written and the method returns false;
            // an exception also leads to false.
            if (encryptedEmail != null && encryptedPassword != null) {
                val prefs = sAppContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE).edit()
                prefs.putString("email", encryptedEmail)
                prefs.putString("password", encryptedPassword)
                prefs.putString("userID", userId)
                prefs.putString("token", token)
                prefs.putString("clientId", clientId)
                prefs.putBoolean("remember_credentials", isCredentialSaved)
                prefs.putBoolean("tv_rec_reminder_disabled", tvRecordingReminderDisabled)
                // commit writes synchronously, so the preferences are on disk before the directory
                // and analytics are updated.
                prefs.commit()
                setUserDirPath()
                ZLog.debug("User Credentials Saved")
                analyticsHandler.setUserId(userId)
                userId?.let { crashlyticsHandler.setUserId(it) }
                clientId?.let { crashlyticsHandler.setCustomKey("client_id", it) }
                return true
            }
        } catch (e: Exception) {
            ZLog.exception(e)
        }
        return false
    }

    internal fun retrieveCredentials() {
        val prefs = sAppContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
        val emailTxt = prefs.getString("email", null)
        val pwdTxt = prefs.getString("password", null)
        val userIdTxt = prefs.getString("userID", null)
        // Analytics receives the stored user ID even if decryption below fails.
        analyticsHandler.setUserId(userIdTxt)
        clientId = prefs.getString("clientId", null)
        token = prefs.getString("token", null)
        isCredentialSaved = prefs.getBoolean("remember_credentials", false)
        tvRecordingReminderDisabled = prefs.getBoolean("tv_rec_reminder_disabled", false)
        // The three fields are assigned only if all three values are stored. If the password fails
        // to decrypt after the email succeeded, email is set while password and userId keep their
        // previous values.
        if (emailTxt != null && pwdTxt != null && userIdTxt != null) {
            try {
                email = cryptoUtil.decrypt(sAppContext, emailTxt)
                password = cryptoUtil.decrypt(sAppContext, pwdTxt)
                userId = userIdTxt
            } catch (e: Exception) {
                ZLog.exception(e)
            }
        }
    }

    fun resetCredentials(): Boolean {
        val prefs = sAppContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
        email = null
        password = null
        userId = null
        isCredentialSaved = false
        token = null
        analyticsHandler.setUserId(null)
        tvRecordingReminderDisabled = false
        PerxceptVoiceQuestion.destroyCurrentInstance()
        // clear also removes the remember flag, while clientId, which is not reset in memory, is
        // written back in the same synchronous commit, and its result is returned.
        return prefs.edit().clear().putString("clientId", clientId).commit()
    }

}
