package dev.j_a.ide.lsp.api

import com.google.gson.reflect.TypeToken
import dev.j_a.lsp.ide.kotlin.services.adapters.*
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.services.LanguageServer

interface SuspendingIdeLanguageServer<out T : LanguageServer> {
  val textDocumentService: TextDocumentServiceAdapter
  val workspaceService: WorkspaceServiceAdapter

  fun <O : Any, R : PartialResultParams> requestPartialResults(type: TypeToken<O>, params: R, sender: suspend R.() -> Unit): Channel<O>
}
