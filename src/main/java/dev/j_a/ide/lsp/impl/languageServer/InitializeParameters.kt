/*
 * Builds the InitializeParams that a client sends with the LSP initialize request. It fills them
 * from the given capabilities and folders, the running IDE's product name and baseline build, this
 * process id and the UI locale tag.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.DynamicBundle
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder

internal fun createDefaultInitializeParams(
    clientCapabilities: ClientCapabilities,
    workspaceFolders: Collection<VirtualFile>,
): InitializeParams =
    InitializeParams().also { params ->
      val rootFolder = workspaceFolders.singleOrNull()
      val product = ApplicationInfo.getInstance()
      params.capabilities = clientCapabilities
      params.clientInfo =
          ClientInfo(
              "${product.versionName} (dev.j_a.lsp 0.1.0.251)",
              product.build.baselineVersion.toString())
      params.processId = ProcessHandle.current().pid().toInt()
      params.locale = DynamicBundle.getLocale().toLanguageTag()
      params.workspaceFolders =
          when {
            // Folders are listed only when the capabilities declare workspace folder support;
            // comparing with true also treats a null flag as unsupported, leaving the field null.
            clientCapabilities.workspace.workspaceFolders == true -> {
              workspaceFolders.map { folder ->
                val folderUri = DocumentUri.of(folder)
                WorkspaceFolder(folderUri.value, folder.presentableName)
              }
            }
            else -> null
          }
      // rootPath and rootUri are set only when there is exactly one folder, because singleOrNull
      // gives null for zero or several; two folders leave both null while workspaceFolders may
      // still list them.
      params.rootPath = rootFolder?.let { rootFolder -> DocumentUri.of(rootFolder).uriPath }
      params.rootUri = rootFolder?.let { rootFolder -> DocumentUri.of(rootFolder).value }
    }
