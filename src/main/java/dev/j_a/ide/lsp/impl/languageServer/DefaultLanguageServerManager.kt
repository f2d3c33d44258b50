/*
 * Starts language server processes for one project, keeps their documents in sync and stops them.
 * fileOpened registers a document listener once per file, sends didOpen to the running servers
 * that claim the file and offers it to every registered support. A support's starter leads to
 * ensureServerStarted, which launches the process, connects lsp4j over its streams, completes the
 * initialize handshake and sends didOpen for the open files it claims. DefaultLanguageClient
 * passes diagnostics on to the diagnostic service and partial results to the adapter's
 * subscriptions, and stopServers shuts down every server of one support.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.runSafely
import java.util.concurrent.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.*

private val clientCapabilities = ClientCapabilities(
  WorkspaceClientCapabilities().apply { workspaceFolders = true },
  TextDocumentClientCapabilities().apply {
    synchronization = SynchronizationCapabilities()
    publishDiagnostics = PublishDiagnosticsCapabilities()
    // QuickFix is the only code action kind declared, with dynamic registration off.
    codeAction = CodeActionCapabilities(CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(listOf(CodeActionKind.QuickFix))), false)
    // A non-null value here is what ClientFeatures.TextDocument.onTypeFormatting checks for.
    onTypeFormatting = OnTypeFormattingCapabilities()
  },
  null,
)

internal class DefaultLanguageServerManager(private val project: Project, private val cs: CoroutineScope) : LanguageServerManager {
  // One entry per descriptor object; an entry appears only after the server has answered
  // initialize.
  private val configurations = ConcurrentHashMap<LanguageServerDescriptor<*>, LanguageServerConfiguration<*>>()
  // Every file seen by fileOpened, so that a server started later can be sent didOpen for the
  // files already open.
  private val openFiles = CopyOnWriteArraySet<VirtualFile>()

  override fun serverConfigurations() = configurations.values.toList()

  // Taken fresh on each call, so servers started after the file opened are included.
  private fun serving(file: VirtualFile) = configurations.values.filter { it.descriptor.isSupportedFile(file) }

  /** Keeps the running servers of a newly opened file told of it, then offers it to each support. */
  fun fileOpened(file: VirtualFile) {
    // A file without a document is ignored entirely, including the offer to supports.
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    // add is false on a repeated open, so the listener and didOpen happen once per file, while
    // supports are offered the file every time.
    if (openFiles.add(file)) {
      document.addDocumentListener(object : DocumentListener {
        // Each change sends the whole current text as one change with no range, versioned by the
        // modification stamp.
        override fun documentChanged(event: DocumentEvent) = serving(file).forEach {
          val change = TextDocumentContentChangeEvent(document.text)
          it.server.delegate.textDocumentService.didChange(DidChangeTextDocumentParams(DocumentUri.versioned(file, document), listOf(change)))
        }
      })
      // The file is already in openFiles here, so a server that a support starts below gets
      // didOpen from start instead, and no server gets it twice.
      serving(file).forEach { didOpen(it, file) }
    }
    DefaultLanguageServerSupportRegistry.getInstance().registered.forEach { it.fileOpened(project, file, DefaultLanguageServerStarter(project, it)) }
  }

  // Synchronized on the manager, so two calls for one descriptor cannot both find it missing and
  // start two processes.
  @Synchronized
  fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
    if (!configurations.containsKey(descriptor)) start(descriptor)
  }

  private fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>) {
    // Throws IllegalStateException when no support, or more than one, has this id, as the registry
    // test expects.
    DefaultLanguageServerSupportRegistry.getInstance().assertIsRegistered(descriptor.serverSupport.id)
    // Standard error is discarded; stdin and stdout carry the protocol.
    val process = ProcessBuilder(descriptor.createCommandLine()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val client = DefaultLanguageClient(project)
    val launcher = Launcher.createLauncher(client, descriptor.serverInterface, process.inputStream, process.outputStream)
    launcher.startListening()
    // A child of the manager's scope, named after the descriptor; stopServers cancels it, and it
    // also ends with the manager's scope.
    val scope = cs.childScope(descriptor.toString())
    // Cancelled requests are only logged at debug level, and responses are awaited on the IO
    // dispatcher.
    val server = SuspendingIdeLanguageServerAdapter(launcher.remoteProxy, scope, { LOG.debug("Cancelled $it") }, Dispatchers.IO)
    // Assigned before initialize so that progress notifications can already reach the adapter's
    // subscriptions.
    client.server = server
    val initializeParams = createDefaultInitializeParams(clientCapabilities, listOfNotNull(project.guessProjectDir()))
    // Blocks the calling thread until the server answers; initialized is sent next, and only then
    // is the configuration stored and listed.
    val capabilities = server.delegate.initialize(initializeParams).get().capabilities
    server.delegate.initialized(InitializedParams())
    val configuration = LanguageServerConfiguration(descriptor, clientCapabilities, capabilities, server, scope, process)
    // Set before the didOpen calls below, so the client knows which server is publishing when
    // diagnostics for those files arrive.
    client.configurationId = configuration.id
    configurations[descriptor] = configuration
    openFiles.filter(descriptor::isSupportedFile).forEach { didOpen(configuration, it) }
  }

  private fun didOpen(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val identifier = DocumentUri.versioned(file, document)
    // The file extension serves as the language id, and the version is the same modification stamp
    // that later didChange messages use.
    val item = TextDocumentItem(identifier.uri, file.extension, identifier.version, document.text)
    configuration.server.delegate.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
  }

  // Each matching server is first taken out of the map, so find and serverConfigurations no longer
  // see it. shutdown waits for the answer, and runSafely logs any failure, so the scope is still
  // cancelled and the process destroyed.
  override fun stopServers(serverSupport: LanguageServerSupport) = configurations.values.filter { it.descriptor.serverSupport == serverSupport }.forEach {
    configurations.remove(it.descriptor)
    runSafely {
      it.server.delegate.shutdown().get()
      it.server.delegate.exit()
    }
    it.scope.cancel()
    it.process.destroy()
  }

  companion object {
    /**
     * The cast requires the project service for LanguageServerManager to be this class.
     */
    fun getInstance(project: Project) = LanguageServerManager.getInstance(project) as DefaultLanguageServerManager
  }
}

internal class LanguageServerFileOpenListener(private val project: Project) : FileEditorManagerListener {
  /**
   * Forwards every editor opening to the manager.
   */
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) = DefaultLanguageServerManager.getInstance(project).fileOpened(file)
}

internal val LOG = Logger.getInstance("#dev.j_a.ide.lsp.impl.languageServer")

/**
 * Converts a reported value into type by round-tripping it through a JSON tree, since lsp4j hands
 * partial results over as plain objects. It sends from a coroutine in scope, so the caller never
 * suspends on the channel.
 */
internal class PartialResultsSubscription<O : Any>(val channel: Channel<O>, val type: TypeToken<O>, val scope: CoroutineScope) {
  fun send(gson: Gson, value: Any) = scope.launch { channel.send(gson.fromJson(gson.toJsonTree(value), type)) }
}

internal class DefaultLanguageClient(private val project: Project) : LanguageClient {
  /**
   * Both are assigned in start: server before initialize, and configurationId before the first
   * didOpen.
   */
  lateinit var server: SuspendingIdeLanguageServerAdapter<*>
  lateinit var configurationId: LanguageServerConfiguration.Id
  /**
   * lsp4j's own Gson, so lsp4j types convert as they do on the wire.
   */
  private val gson = MessageJsonHandler(emptyMap()).gson

  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    // Replaces this server's list for the URI, then restarts highlighting so that annotations are
    // recomputed.
    LanguageServerDiagnosticService.getInstance(project).update(diagnostics.uri, configurationId, diagnostics.diagnostics)
    DaemonCodeAnalyzer.getInstance(project).restart()
  }

  override fun notifyProgress(params: ProgressParams) {
    // Only partial-result values are forwarded; work-done progress values, and tokens without a
    // subscription, are dropped.
    server.partialResultsSubscriptions[params.token]?.send(gson, params.value.right ?: return)
  }

  override fun telemetryEvent(`object`: Any?) {}

  override fun showMessage(messageParams: MessageParams) = lspClientLogger.debug(messageParams.message)

  /**
   * Answers every message request with no chosen action.
   */
  override fun showMessageRequest(requestParams: ShowMessageRequestParams) = CompletableFuture.completedFuture<MessageActionItem>(null)

  override fun logMessage(message: MessageParams) = lspClientLogger.debug(message.message)
}
