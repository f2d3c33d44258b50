package dev.j_a.ide.lsp.impl.languageServer

import com.google.gson.reflect.TypeToken
import com.intellij.platform.util.coroutines.childScope

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp.runSafely
import dev.j_a.lsp.ide.kotlin.services.adapters.CancellationListener
import dev.j_a.lsp.ide.kotlin.services.adapters.LanguageServerAdapter

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

@Suppress("UnstableApiUsage", "OPT_IN_USAGE")
internal class SuspendingIdeLanguageServerAdapter<out T : LanguageServer>(
  delegate: T,
  serverScope: CoroutineScope,
  cancellationListener: CancellationListener,
  dispatcher: CoroutineDispatcher,
) : LanguageServerAdapter<T>(delegate, serverScope, cancellationListener, dispatcher),
  SuspendingIdeLanguageServer<T> {
  private val partialResponseTokens: IntWorkDoneSequence = IntWorkDoneSequence()

  internal val partialResultsSubscriptions:
    ConcurrentHashMap<Either<String, Int>, PartialResultsSubscription<*>> =
    ConcurrentHashMap()

  /**
   * Starts a request for partial results.
   *
   * [Channel] capacity is [Int.MAX_VALUE]. This means that the implementation will never block
   * while sending response items - all items and close cause are buffered. Implementations should
   * ensure that they limit the amount of responses before they are consumed. Result aggregations
   * should happen as early as possible, to prevent hitting resource limits.
   */
  override fun <O : Any, R : PartialResultParams> requestPartialResults(
    type: TypeToken<O>,
    params: R,
    sender: suspend R.() -> Unit,
  ): Channel<O> {
    // A unique token is generated on the client side to route partial results to this channel.
    val token: Either<String, Int> = partialResponseTokens.nextToken()
    // Tokens come from a client-side sequence; a repeated token would route two requests' partial
    // results into one channel.
    assert(!partialResultsSubscriptions.containsKey(token))

    // The coroutine is run on the IO dispatcher with a parallelism of 1 to ensure that the
    // channel is processed in sequence.
    val scope =
      serverScope.childScope("requestPartialResults, $token", Dispatchers.IO.limitedParallelism(1))
    val channel = Channel<O>(capacity = Int.MAX_VALUE)
    // Runs however the channel closes, by the sender or by the consumer. It stops the sender and
    // unregisters the token, so later results for it are no longer routed. Separate runSafely
    // blocks keep a failing cancel from skipping the removal.
    channel.invokeOnClose {
      runSafely { scope.cancel("Channel was closed") }
      runSafely {
        LOG.debug("Unregistering partial results token $token")
        partialResultsSubscriptions.remove(token)
      }
    }
    // Registered before the token is attached and the request is sent, so results that arrive
    // immediately already find their subscription.
    partialResultsSubscriptions[token] = PartialResultsSubscription(channel, type, scope)
    params.partialResultToken = token
    scope.launch {
      val result = runCatching { params.sender() }
      // A null cause closes normally. A failure in sender becomes the close cause, which the
      // consumer sees as an exception when receiving.
      channel.close(result.exceptionOrNull())
    }

    return channel
  }
}
