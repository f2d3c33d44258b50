package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.openapi.editor.event.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.coroutines.childScope
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.runSafely
import java.util.concurrent.*
import kotlinx.coroutines.*
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/** What the library handles, and so announces. */
private val clientCapabilities = ClientCapabilities(
  WorkspaceClientCapabilities().apply { workspaceFolders = true },
  TextDocumentClientCapabilities().apply {
    synchronization = SynchronizationCapabilities()
    publishDiagnostics = PublishDiagnosticsCapabilities()
    codeAction = CodeActionCapabilities(CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(listOf(CodeActionKind.QuickFix))), false)
    onTypeFormatting = OnTypeFormattingCapabilities()
  },
  null,
)

internal class DefaultLanguageServerManager(private val project: Project, private val cs: CoroutineScope) : LanguageServerManager {
  private val configurations = ConcurrentHashMap<LanguageServerDescriptor<*>, LanguageServerConfiguration<*>>()
  private val openFiles = CopyOnWriteArraySet<VirtualFile>()

  override fun serverConfigurations() = configurations.values.toList()

  /** Tells the running servers that serve the file of it and its changes, then offers it to each support. */
  fun fileOpened(file: VirtualFile) {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    if (openFiles.add(file)) {
      document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = configurations.values.filter { it.descriptor.isSupportedFile(file) }.forEach {
          val change = TextDocumentContentChangeEvent(document.text)
          it.server.delegate.textDocumentService.didChange(DidChangeTextDocumentParams(DocumentUri.versioned(file, document), listOf(change)))
        }
      })
      configurations.values.filter { it.descriptor.isSupportedFile(file) }.forEach { didOpen(it, file) }
    }
    DefaultLanguageServerSupportRegistry.getInstance().registered.forEach { it.fileOpened(project, file, DefaultLanguageServerStarter(project, it)) }
  }

  @Synchronized
  fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
    if (!configurations.containsKey(descriptor)) start(descriptor)
  }

  private fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>) {
    DefaultLanguageServerSupportRegistry.getInstance().assertIsRegistered(descriptor.serverSupport.id)
    val process = ProcessBuilder(descriptor.createCommandLine()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val client = DefaultLanguageClient(project)
    val launcher = Launcher.Builder<T>().setLocalService(client).setRemoteInterface(descriptor.serverInterface)
      .setInput(process.inputStream).setOutput(process.outputStream).create()
    launcher.startListening()
    val scope = cs.childScope(descriptor.toString())
    val server = SuspendingIdeLanguageServerAdapter(launcher.remoteProxy, scope, { LOG.debug("Cancelled $it") }, Dispatchers.IO)
    client.server = server
    val workspaceFolders = listOfNotNull(project.guessProjectDir())
    val initializeResult = server.delegate.initialize(createDefaultInitializeParams(clientCapabilities, workspaceFolders)).get()
    server.delegate.initialized(InitializedParams())
    val configuration = LanguageServerConfiguration(descriptor, clientCapabilities, initializeResult.capabilities, server, scope, process)
    client.configurationId = configuration.id
    configurations[descriptor] = configuration
    openFiles.filter { descriptor.isSupportedFile(it) }.forEach { didOpen(configuration, it) }
  }

  private fun didOpen(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val identifier = DocumentUri.versioned(file, document)
    val item = TextDocumentItem(identifier.uri, configuration.descriptor.languageId(file), identifier.version, document.text)
    configuration.server.delegate.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
  }

  override fun stopServers(serverSupport: LanguageServerSupport) {
    configurations.values.filter { it.descriptor.serverSupport == serverSupport }.forEach { configuration ->
      configurations.remove(configuration.descriptor)
      runSafely {
        configuration.server.delegate.shutdown().get()
        configuration.server.delegate.exit()
      }
      configuration.scope.cancel()
      configuration.process.destroy()
    }
  }

  companion object {
    fun getInstance(project: Project) = LanguageServerManager.getInstance(project) as DefaultLanguageServerManager
  }
}

internal class LanguageServerFileOpenListener(private val project: Project) : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) = DefaultLanguageServerManager.getInstance(project).fileOpened(file)
}
