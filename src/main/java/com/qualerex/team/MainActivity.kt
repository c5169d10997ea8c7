package com.qualerex.team

import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.qualerex.team.ui.App
import com.qualerex.team.ui.theme.QualerexTheme

class MainActivity : FragmentActivity() {
  private val model: AppModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Edge-to-edge: draw behind the system bars so Compose owns the insets.
    enableEdgeToEdge()
    setContent {
      val dark = isSystemInDarkTheme()
      // Keep the system bars matched to the app theme. Re-applies whenever
      // the theme direction changes.
      DisposableEffect(dark) {
        // Both bars are transparent; the lambda returns dark, so bar icon contrast follows it.
        val bar = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT) { dark }
        enableEdgeToEdge(bar, bar)
        onDispose {}
      }
      QualerexTheme(dark = dark) {
        CompositionLocalProvider(LocalAuth provides auth) {
          App(model = model)
        }
      }
    }
  }

  override fun onStop() {
    super.onStop()
    // Pause messaging only for a real "I'm leaving", never a configuration
    // change, and never mid-call.
    if (!isChangingConfigurations) {
      stoppedAt = android.os.SystemClock.elapsedRealtime()
    }
    if (!isChangingConfigurations && !com.qualerex.team.ui.calls.CallState.active) {
      model.messaging.pause()
    }
  }

  override fun onStart() {
    super.onStart()
    // A background longer than a minute locks the in-memory identity.
    // Skipped mid-call so an ongoing call is never yanked out from under the
    // user.
    if (stoppedAt > 0 && android.os.SystemClock.elapsedRealtime() - stoppedAt > 60_000L &&
      !com.qualerex.team.ui.calls.CallState.active
    ) {
      // Example: stopped at 10_000 ms and started at 75_000 ms gives 65 s away, which locks.
      model.lock()
    }
    stoppedAt = 0L
    // Only reconnect when there is an active session; on the signed-out or
    // locked screens there is nothing to resume.
    if (model.phase == Phase.Ready) {
      model.messaging.resume()
    }
  }

  /**
   * Elapsed-realtime of the last real stop; 0 means nothing pending. Cleared in onStart so one
   * trip to the background locks at most once.
   */
  private var stoppedAt = 0L

  /**
   * Local user authentication: biometric or device credential prompt where
   * available; when no authenticator can be used, it passes only if the
   * device has no secure lock.
   */
  private val auth: Auth = Auth { title, done ->
    val allowed = if (Build.VERSION.SDK_INT >= 30) BiometricManager.Authenticators.BIOMETRIC_STRONG or
      BiometricManager.Authenticators.DEVICE_CREDENTIAL
    else BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Below API 30, BiometricPrompt does not accept strong biometrics combined with device
    // credential, hence the weak pairing there.
    val can = BiometricManager.from(this).canAuthenticate(allowed)
    if (can != BiometricManager.BIOMETRIC_SUCCESS) {
      // Here done runs synchronously; in the prompt path it runs later on the main executor.
      done(!model.vault.deviceSecure) // no usable authenticator → pass only on an unsecured device
    } else {
      val prompt = BiometricPrompt(
        this, ContextCompat.getMainExecutor(this),
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = done(true)
          // User cancel and lockout arrive here and report false. A single unmatched attempt keeps
          // the prompt open without calling done.
          override fun onAuthenticationError(code: Int, msg: CharSequence) = done(false)
        },
      )
      prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
          .setTitle(title)
          .setAllowedAuthenticators(allowed)
          .build(),
      )
    }
  }
}

/**
 * Fallback when no provider is in scope: every request passes at once, so only the activity's
 * provider ever shows a prompt.
 */
val LocalAuth: ProvidableCompositionLocal<Auth> = staticCompositionLocalOf { Auth { _, done -> done(true) } }
