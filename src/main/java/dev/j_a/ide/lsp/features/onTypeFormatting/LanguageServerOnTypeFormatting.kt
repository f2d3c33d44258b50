/*
 * Forwards typed trigger characters to a language server's on-type formatting request and applies
 * the returned edits to the editor. Two IDE hooks, one for typed characters and one for Enter,
 * both call processOnTypeFormatting. That method picks a server configuration, checks the typed
 * character against the server's triggers, builds formatting options from code style and editor
 * settings, and sends the request. The document's modification stamp is captured first and
 * compared again before and after the request, so edits land only on an unchanged document, inside
 * a write command.
 */
package dev.j_a.ide.lsp.features.onTypeFormatting

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import java.util.concurrent.CancellationException
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.FormattingOptions

object LanguageServerOnTypeFormatting {

  fun processOnTypeFormatting(editor: Editor, file: PsiFile, charTyped: Char) {
    // Callers must hold write access, which the typed and Enter handler callbacks are expected to
    // provide.
    ThreadingAssertions.assertWriteAccess()
    val project = file.project
    val virtualFile = editor.virtualFile
    // Only the first configuration supporting on-type formatting on both the server and client
    // side is used; any others are ignored.
    val serverConfig = LanguageServerManager.getInstance(project)
      .serverConfigurations().firstOrNull { conf ->
        conf.isSupported(
          virtualFile,
          ServerFeatures.TextDocument.onTypeFormatting,
          ClientFeatures.TextDocument.onTypeFormatting,
        )
      } ?: return
    val onTypeFormattingOptions = serverConfig.getValueIfSupported(
      virtualFile,
      ServerFeatures.TextDocument.onTypeFormatting,
      ClientFeatures.TextDocument.onTypeFormatting,
    ) ?: return

    // Only the first character of each trigger string is compared, so a trigger "}" matches the
    // typed '}'.
    val applyOnTypeCharacters = mutableSetOf(onTypeFormattingOptions.firstTriggerCharacter[0])
    onTypeFormattingOptions.moreTriggerCharacter?.forEach {
      applyOnTypeCharacters.add(it[0])
    }
    if (charTyped !in applyOnTypeCharacters) return
    val fileType = file.fileType

    val editorSettings = EditorSettingsExternalizable.getInstance()
    val codeStyleSettings = CodeStyle.getSettings(file)
    val formattingOptions = FormattingOptions().apply {
      isInsertSpaces = !codeStyleSettings.useTabCharacter(fileType)
      tabSize = codeStyleSettings.getTabSize(fileType)
      isInsertFinalNewline = editorSettings.isEnsureNewLineAtEOF
      isTrimFinalNewlines = editorSettings.isRemoveTrailingBlankLines
      // Trailing whitespace is trimmed only for the "Whole" strip setting; any other value maps to
      // false.
      isTrimTrailingWhitespace = editorSettings.stripTrailingSpaces == "Whole"
    }
    val documentUri = DocumentUri.of(virtualFile)
    // The caret offset is taken after the character was inserted and is converted with the
    // server's position encoding.
    val position = serverConfig.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset)
    val modificationStampBeforeRequest = editor.document.modificationStamp
    serverConfig.sendRequest {
      // Skip when the document was modified after the request was prepared
      if (editor.document.modificationStamp != modificationStampBeforeRequest) return@sendRequest
      try {
        val edits = it.textDocumentService.onTypeFormatting(
          DocumentOnTypeFormattingParams().apply {
            textDocument = documentUri.asIdentifier()
            this.position = position
            ch = charTyped.toString()
            options = formattingOptions
          }
        )

        // The stamp is checked again because the user may have typed while the server answered;
        // null or empty edits leave the document untouched.
        if (editor.document.modificationStamp != modificationStampBeforeRequest || edits.isNullOrEmpty()) return@sendRequest

        writeCommandAction(
          project,
          LanguageServerMessageBundle.i18n("onTypeFormatting.commandName"),
        ) {
          // Edits are converted with the same encoding used for the request position.
          TextEdits.applyTextEditsInWriteAction(editor.document, serverConfig.positionEncoding, edits)
        }
      } catch (e: Exception) {
        // Cancellation ends silently, and other failures are only logged at debug level.
        if (e is CancellationException) return@sendRequest
        lspClientLogger.debug("onTypeFormatting failed", e)
      }
    }
  }
}

internal class LanguageServerTypedHandler : TypedHandlerDelegate() {
  override fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result {
    LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, file, c)
    // CONTINUE lets the remaining typed handlers run as well.
    return Result.CONTINUE
  }
}

internal class LanguageServerEnterHandler : EnterHandlerDelegate {
  override fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): EnterHandlerDelegate.Result {
    // Enter is passed as '\n' so that a server trigger of "\n" matches.
    LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, file, '\n')
    return EnterHandlerDelegate.Result.Continue
  }
}
