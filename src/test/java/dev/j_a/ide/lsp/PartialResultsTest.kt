package dev.j_a.ide.lsp

import com.google.gson.reflect.TypeToken
import com.intellij.openapi.project.ProjectManager
import dev.j_a.ide.lsp.impl.languageServer.*
import java.io.*
import java.util.concurrent.CompletableFuture
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.toList
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.*
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient

/** Sends two partial results for a code action request's token, then answers; fails a request without diagnostics. */
class PartialResultsServer {
  lateinit var client: LanguageClient

  @JsonRequest("textDocument/codeAction")
  fun codeAction(params: CodeActionParams): CompletableFuture<List<CodeAction>> = CompletableFuture.supplyAsync {
    if (params.context.diagnostics.isEmpty()) throw ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "no diagnostics", null))
    listOf("first", "second").forEach { client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(listOf(CodeAction(it))))) }
    listOf()
  }
}

class PartialResultsTest {
  private val server = PartialResultsServer()
  private val client = DefaultLanguageClient(ProjectManager.getInstance().loadAndOpenProject("/"))
  private val adapter = PipedInputStream().let { toServer ->
    val toClient = PipedInputStream()
    val serverLauncher = Launcher.createLauncher(server, LanguageClient::class.java, toServer, PipedOutputStream(toClient))
    server.client = serverLauncher.remoteProxy
    serverLauncher.startListening()
    val launcher = LSPLauncher.createClientLauncher(client, toClient, PipedOutputStream(toServer))
    launcher.startListening()
    SuspendingIdeLanguageServerAdapter(launcher.remoteProxy, CoroutineScope(SupervisorJob()), {}, Dispatchers.IO).also { client.server = it }
  }

  private fun request(diagnostics: List<Diagnostic>) = adapter.requestPartialResults(
    object : TypeToken<List<CodeAction>>() {},
    CodeActionParams(TextDocumentIdentifier("file:///main.c"), Range(Position(), Position()), CodeActionContext(diagnostics)),
  ) { adapter.textDocumentService.codeAction(this) }

  @Test
  fun `partial results arrive in order, then the channel closes and drops its subscription`() = runBlocking {
    assertEquals(listOf("first", "second"), request(listOf(Diagnostic())).toList().map { it.single().title })
    assertTrue(adapter.partialResultsSubscriptions.isEmpty())
  }

  @Test
  fun `a failing request closes the channel with its error`() = runBlocking<Unit> {
    assertFailsWith<ResponseErrorException> { request(listOf()).receive() }
  }
}
