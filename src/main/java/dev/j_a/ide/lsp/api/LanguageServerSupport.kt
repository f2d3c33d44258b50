/*
 * Declares what a plugin supplies to run a language server and what it gets back for each running
 * one. A LanguageServerSupport is offered every opened file and can ask its starter to start a
 * descriptor. The manager then holds one LanguageServerConfiguration per running server, pairing
 * the capabilities both sides declared with the server adapter, the scope its requests run in and
 * its process. Features ask a configuration whether a file and a capability pair are supported
 * before sending through it.
 */
package dev.j_a.ide.lsp.api

import com.google.gson.reflect.TypeToken
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.impl.languageServer.SuspendingIdeLanguageServerAdapter
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.lsp.ide.kotlin.services.adapters.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Built only inside this module, once a server has answered initialize; the capabilities from that
 * handshake stay fixed afterwards.
 */
class LanguageServerConfiguration<T : LanguageServer> internal constructor(
  val descriptor: LanguageServerDescriptor<T>,
  internal val clientCapabilities: ClientCapabilities,
  internal val serverCapabilities: ServerCapabilities,
  internal val server: SuspendingIdeLanguageServerAdapter<T>,
  internal val scope: CoroutineScope,
  internal val process: Process,
) {
  /**
   * A fresh object per configuration with no equals of its own, so ids match only by identity;
   * find turns one back into its configuration while the server is still listed.
   */
  val id = Id()
  /**
   * Always UTF-16, the one encoding PositionEncoding implements.
   */
  val positionEncoding = PositionEncoding.UTF16

  /**
   * Returns the server's value only when this server claims the file and the client declared the
   * feature. For example, ServerFeatures.TextDocument.onTypeFormatting paired with
   * ClientFeatures.TextDocument.onTypeFormatting yields the server's on-type formatting options or
   * null.
   */
  fun <V> getValueIfSupported(file: VirtualFile, serverFeature: (ServerCapabilities) -> V?, clientFeature: (ClientCapabilities) -> Boolean) =
    if (descriptor.isSupportedFile(file) && clientFeature(clientCapabilities)) serverFeature(serverCapabilities) else null

  fun isSupported(file: VirtualFile, serverFeature: (ServerCapabilities) -> Any?, clientFeature: (ClientCapabilities) -> Boolean) =
    getValueIfSupported(file, serverFeature, clientFeature) != null

  /**
   * The request runs as a child of scope, so stopServers cancels it by cancelling that scope, and
   * the returned Job can be joined.
   */
  fun sendRequest(request: suspend (SuspendingIdeLanguageServer<T>) -> Unit) = scope.launch { request(server) }

  class Id internal constructor() {
    /**
     * Returns null once the server has been stopped, because stopServers removes it from the
     * manager's list.
     */
    fun find(project: Project) = LanguageServerManager.getInstance(project).serverConfigurations().firstOrNull { it.id == this }
  }
}

interface SuspendingIdeLanguageServer<out T : LanguageServer> {
  val textDocumentService: LanguageServerAdapter<T>.TextDocumentServiceAdapter
  val workspaceService: LanguageServerAdapter<T>.WorkspaceServiceAdapter

  /**
   * sender sends the request with params as its receiver; values that the server reports as
   * progress for that request arrive on the channel converted to O.
   */
  fun <O : Any, R : PartialResultParams> requestPartialResults(type: TypeToken<O>, params: R, sender: suspend R.() -> Unit): Channel<O>
}

interface LanguageServerManager {
  fun serverConfigurations(): List<LanguageServerConfiguration<*>>

  fun stopServers(serverSupport: LanguageServerSupport)

  companion object {
    // One manager per project, obtained as a project service.
    fun getInstance(project: Project): LanguageServerManager = project.service()
  }
}

/**
 * A data class, so two supports built with the same string have equal ids.
 */
data class LanguageServerSupportId(val id: String)

interface LanguageServerSupport {
  val id: LanguageServerSupportId
  /**
   * The registry test expects cancelling this scope to remove the support and stop its server.
   */
  val pluginScope: CoroutineScope

  /**
   * Called with each opened file; a support starts a server by passing its descriptor to
   * serverStarter.
   */
  fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)

  interface LanguageServerStarter {
    fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>)
  }
}
