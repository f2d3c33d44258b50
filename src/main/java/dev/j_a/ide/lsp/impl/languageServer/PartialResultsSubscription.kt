package dev.j_a.ide.lsp.impl.languageServer

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

internal val LOG = Logger.getInstance("#dev.j_a.ide.lsp.impl.languageServer")

internal class PartialResultsSubscription<O : Any>(val channel: Channel<O>, val type: TypeToken<O>, val scope: CoroutineScope) {
  /** Decodes a partial result into the channel; the scope keeps the results in the order they came. */
  fun send(gson: Gson, value: Any) {
    scope.launch { channel.send(gson.fromJson(gson.toJsonTree(value), type)) }
  }
}
