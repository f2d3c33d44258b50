package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.impl.languageServer.SuspendingIdeLanguageServerAdapter
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.*
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer

class LanguageServerConfiguration<T : LanguageServer> internal constructor(
  val descriptor: LanguageServerDescriptor<T>,
  internal val clientCapabilities: ClientCapabilities,
  internal val serverCapabilities: ServerCapabilities,
  internal val server: SuspendingIdeLanguageServerAdapter<T>,
  internal val scope: CoroutineScope,
  internal val process: Process,
) {
  val id = Id()
  val positionEncoding = PositionEncoding.UTF16

  /** The server's capability value, where the server serves [file] and the client announced the feature. */
  fun <V> getValueIfSupported(file: VirtualFile, serverFeature: ServerFeature<V>, clientFeature: ClientFeature): V? =
    if (descriptor.isSupportedFile(file) && clientFeature.isAnnounced(clientCapabilities)) serverFeature.value(serverCapabilities) else null

  fun isSupported(file: VirtualFile, serverFeature: ServerFeature<*>, clientFeature: ClientFeature) =
    getValueIfSupported(file, serverFeature, clientFeature) != null

  fun sendRequest(request: suspend (SuspendingIdeLanguageServer<T>) -> Unit) = scope.launch { request(server) }

  class Id internal constructor() {
    fun find(project: Project) = LanguageServerManager.getInstance(project).serverConfigurations().firstOrNull { it.id == this }
  }
}
