package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageClient

internal class DefaultLanguageClient(private val project: Project) : LanguageClient {
  lateinit var server: SuspendingIdeLanguageServerAdapter<*>
  lateinit var configurationId: LanguageServerConfiguration.Id
  private val gson = MessageJsonHandler(emptyMap()).gson

  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    LanguageServerDiagnosticService.getInstance(project).update(diagnostics.uri, configurationId, diagnostics.diagnostics)
    DaemonCodeAnalyzer.getInstance(project).restart()
  }

  override fun notifyProgress(params: ProgressParams) {
    val value = params.value.right ?: return
    server.partialResultsSubscriptions[params.token]?.send(gson, value)
  }

  override fun telemetryEvent(`object`: Any?) {}

  override fun showMessage(messageParams: MessageParams) = lspClientLogger.debug(messageParams.message)

  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> {
    lspClientLogger.debug(requestParams.message)
    return CompletableFuture.completedFuture(null)
  }

  override fun logMessage(message: MessageParams) = lspClientLogger.debug(message.message)
}
