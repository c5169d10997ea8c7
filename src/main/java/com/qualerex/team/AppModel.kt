package com.qualerex.team

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.qualerex.team.api.Api
import com.qualerex.team.api.ApiException
import com.qualerex.team.api.Me
import com.qualerex.team.api.PartnerMe
import com.qualerex.team.api.SignedOut
import com.qualerex.team.data.Vault
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** The app's session: which phase it is in, who is signed in, and the API and messaging it works through. */
class AppModel(app: Application) : AndroidViewModel(app) {
  /** The session's token, held in memory only; the vault keeps it across starts when asked to. */
  private var token: String? = null

  val api = Api(baseUrl(app)) { token }
  val vault = Vault(app)
  val messaging = Messaging(app, api, viewModelScope)

  var phase by mutableStateOf(if (vault.hasToken) Phase.Locked else Phase.SignIn)
    private set
  var me by mutableStateOf<Me?>(null)
    private set
  var meProblem by mutableStateOf<String?>(null)
    private set
  var partner by mutableStateOf<PartnerMe?>(null)

  /** What to tell the user about [e]; a [SignedOut] also ends the session. */
  fun problem(e: Throwable): String = when (e) {
    is SignedOut -> { end(); "You have been signed out. Please sign in again." }
    is ApiException -> e.error ?: "Something went wrong (${e.status}). Please try again."
    is IOException -> "Could not reach Briarfield. Check your connection and try again."
    else -> e.message ?: "Something went wrong. Please try again."
  }

  fun signedIn(token: String, keep: Boolean) {
    this.token = token
    if (keep) vault.saveToken(token)
    phase = Phase.Ready
    viewModelScope.launch { refreshMe() }
  }

  /** Reads the kept token (the user has just authenticated); false when it is locked or gone. */
  fun unlock(): Boolean {
    val kept = try { vault.readToken() } catch (e: Vault.Locked) { null } ?: return false
    token = kept
    phase = Phase.Ready
    viewModelScope.launch { refreshMe() }
    return true
  }

  fun lock() {
    token = null
    messaging.pause()
    phase = Phase.Locked
  }

  fun signOut() {
    viewModelScope.launch {
      // This device's record goes first, while the token still lets it; a failed revoke does not stop the sign-out.
      runCatching { messaging.messenger?.revoke() }
      vault.clearAll()
      messaging.wipe()
      end()
    }
  }

  /** Loads who is signed in; a staff member's messaging starts with it. Never throws. */
  suspend fun refreshMe() {
    try {
      val loaded = api.me()
      me = loaded
      meProblem = null
      if (!loaded.isPartner) messaging.start(loaded)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      meProblem = problem(e)
    }
  }

  private fun end() {
    token = null
    vault.clearToken()
    messaging.pause()
    me = null
    meProblem = null
    partner = null
    phase = Phase.SignIn
  }

  private companion object {
    /** The API's address: the "api_base_url" setting, else the resource of that name. */
    fun baseUrl(app: Application): String =
      app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("api_base_url", null)
        ?: app.getString(R.string.api_base_url)
  }
}
