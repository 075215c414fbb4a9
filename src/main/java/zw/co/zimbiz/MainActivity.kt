package zw.co.zimbiz

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import zw.co.zimbiz.feature.BizApp
import zw.co.zimbiz.feature.BizViewModel

/**
 * The single screen. It owns the lifecycle-dependent security policy (auto-lock, biometrics,
 * no-screenshots) and hands the UI to the feature module.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    private lateinit var model: BizViewModel

    // Inactivity auto-lock timer, and the elapsed-realtime timestamp of the last backgrounding.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The check is needed because the timer can fire when model has not been set yet; locking is
     * then skipped.
     */
    private val lockRunnable = Runnable { if (::model.isInitialized) model.lock() }
    private var backgroundAt: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this)[BizViewModel::class.java]

        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) // block screenshots and the app switcher
        // Once a business exists, its "Block screenshots" setting (protectScreen) decides the flag.
        lifecycleScope.launch {
            model.book.collect {
                window.setFlags(if (it.business?.protectScreen == false) 0 else WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        setContent { BizApp(model) }
        // This starts the idle timer at launch, so the app still locks if the user never touches
        // the screen.
        onUserInteraction()
    }

    override fun onStop() {
        super.onStop()
        backgroundAt = SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        // Lock if we were away for longer than the auto-lock window, and resync the subscription.
        if (::model.isInitialized && backgroundAt > 0 &&
            SystemClock.elapsedRealtime() - backgroundAt > AUTOLOCK_MS) {
            model.lock()
        }
        // This runs on every return to the foreground, whether or not the app locked.
        if (::model.isInitialized) model.syncSubscription()
    }

    // Reset the inactivity timer on any touch.
    override fun onUserInteraction() {
        super.onUserInteraction()
        handler.removeCallbacks(lockRunnable)
        // The old callback is removed first, so only one lock is ever pending and each touch moves
        // it to 5 minutes from now.
        handler.postDelayed(lockRunnable, DEADMAN_MS)
    }

    override fun onDestroy() {
        // The pending lock is removed so it cannot run against a destroyed activity.
        handler.removeCallbacks(lockRunnable)
        super.onDestroy()
    }

    /** Unlock with a strong device biometric (fingerprint/face). */
    fun biometrics() {
        val prompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = model.biometricUnlock()
                // Tapping "Use PIN" also reports an error here, so its text shows as a message.
                override fun onAuthenticationError(code: Int, err: CharSequence) { model.message.value = err.toString() }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock ZimBiz OS owner")
            .setSubtitle("Only enable on an owner-controlled device")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Use PIN")
            .build()
        prompt.authenticate(info)
    }

    companion object {
        /**
         * This is the time away before a lock, e.g. 61 seconds in the background locks but 59
         * seconds does not.
         */
        private const val AUTOLOCK_MS = 60_000L
        /**
         * This is the idle time before a lock while the app is in the foreground (300,000 ms).
         */
        private const val DEADMAN_MS = 5 * 60_000L
    }
}
