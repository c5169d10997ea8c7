package com.qualerex.team

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualerex.team.api.Api
import com.qualerex.team.api.ApiMessages
import com.qualerex.team.api.ClientConversation
import com.qualerex.team.api.Me
import com.qualerex.team.api.SignedOut
import com.qualerex.team.api.TeamChat
import com.qualerex.team.api.apiJson
import com.qualerex.team.messaging.InboxRow
import com.qualerex.team.messaging.Messenger
import com.qualerex.team.messaging.Party
import com.qualerex.team.messaging.SecureStore
import com.qualerex.team.messaging.TransferRow
import com.qualerex.team.messaging.collectInbox
import com.qualerex.team.messaging.msgJson
import com.qualerex.team.messaging.syncTransfers
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * A staff member's end-to-end messaging: opens this device's [Messenger] and keeps its inbox loop
 * running while the app is in use ([pause] on leaving, [resume] on coming back).
 */
class Messaging internal constructor(private val app: Application, private val api: Api, private val scope: CoroutineScope) {
  /** Unread messages in team chats and in client conversations. */
  class Unread {
    var team by mutableIntStateOf(0)
      internal set
    var clients by mutableIntStateOf(0)
      internal set
  }

  val unread = Unread()

  /** This device's messenger, once opened. */
  var messenger by mutableStateOf<Messenger?>(null)
    private set

  /** Goes up each time new messages are taken in, so a shown history reloads. */
  var arrived by mutableIntStateOf(0)
    private set

  private val store by lazy { SecureStore(app) }
  private val transport = ApiMessages(api)
  private var me: Me? = null
  private var teamChats = emptySet<String>()
  private var loop: Job? = null

  internal fun start(me: Me) {
    this.me = me
    resume()
  }

  fun pause() {
    loop?.cancel()
    loop = null
  }

  fun resume() {
    val me = me ?: return
    if (loop?.isActive == true) return
    loop = scope.launch(Dispatchers.Default) {
      while (true) {
        try {
          val m = messenger ?: Messenger.open(store, transport, Party("staff", me.staffId), Build.MODEL, me.name, pathOf = ::pathOf)
            .also { messenger = it }
          refreshUnread()
          while (true) {
            m.shareHistory()
            if (m.syncTransfers(rows(TransferRow.serializer(), "/transfers?device=${m.deviceId}")).isNotEmpty()) arrived++
            if (m.collectInbox(rows(InboxRow.serializer(), "/inbox?device=${m.deviceId}&wait=25")).isNotEmpty()) {
              arrived++
              refreshUnread()
            }
          }
        } catch (e: CancellationException) {
          throw e
        } catch (e: SignedOut) {
          break
        } catch (e: Exception) {
          delay(5_000)
        }
      }
    }
  }

  /** Reads the unread counts from the user's team chats and client conversations. */
  suspend fun refreshUnread() {
    val team = apiJson.decodeFromString(ListSerializer(TeamChat.serializer()), transport.get("/team"))
    val clients = apiJson.decodeFromString(ListSerializer(ClientConversation.serializer()), transport.get("/conversations"))
    teamChats = team.map { it.id }.toSet()
    unread.team = team.sumOf { it.unread }
    unread.clients = clients.sumOf { it.unread }
  }

  /** Signing out: the loop stops and this device's messaging store is wiped. */
  internal fun wipe() {
    pause()
    me = null
    messenger = null
    store.wipe()
  }

  private suspend fun <T> rows(serializer: kotlinx.serialization.KSerializer<T>, path: String): List<T> =
    msgJson.decodeFromString(ListSerializer(serializer), transport.get(path))

  private suspend fun pathOf(conversationId: String): String {
    // A chat created since the last refresh is not known yet.
    if (conversationId !in teamChats) refreshUnread()
    return if (conversationId in teamChats) "/team/$conversationId" else "/conversations/$conversationId"
  }
}
