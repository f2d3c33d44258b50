package dev.j_a.ide.lsp

import com.google.gson.reflect.TypeToken
import com.intellij.lang.annotation.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.customization.*
import dev.j_a.ide.lsp.example.*
import dev.j_a.ide.lsp.features.diagnostics.*
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.features.onTypeFormatting.LanguageServerOnTypeFormatting
import dev.j_a.ide.lsp.impl.languageServer.*
import dev.j_a.ide.lsp.impl.registry.*
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding.UTF16
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.io.*
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import kotlin.io.path.writeText
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.toList
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.*
import org.eclipse.lsp4j.jsonrpc.messages.*
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient

fun withCFile(text: String, support: LanguageServerSupport = ClangdSupport(), test: (Editor) -> Unit) =
  withClangd(Files.createTempDirectory("lsp").resolve("main.c").apply { writeText(text) }, support, test)

val Editor.configuration get() = LanguageServerManager.getInstance(project).serverConfigurations().single()
val Editor.psiFile get() = PsiManager.getInstance(project).findFile(virtualFile)

class StartTest {
  @Test
  fun `an opened C file starts clangd`() = withCFile("int x;\n") {
    assertEquals("\n", it.configuration.serverCapabilities.documentOnTypeFormattingProvider.firstTriggerCharacter)
  }

  @Test
  fun `initialize names a root for one folder alone, and the folders while the capability is on`() {
    val capabilities = ClientCapabilities(WorkspaceClientCapabilities().apply { workspaceFolders = true }, null, null)
    val one = createDefaultInitializeParams(capabilities, listOf(VirtualFile("/a")))
    val two = createDefaultInitializeParams(capabilities, listOf(VirtualFile("/a"), VirtualFile("/b")))
    assertEquals(listOf("file:///a", "/a", 1, null, null, 2), listOf(one.rootUri, one.rootPath, one.workspaceFolders.size, two.rootUri, two.rootPath, two.workspaceFolders.size))
    capabilities.workspace.workspaceFolders = false
    assertNull(createDefaultInitializeParams(capabilities, listOf(VirtualFile("/a"))).workspaceFolders)
  }
}

class DiagnosticsTest {
  @Test
  fun `a missing semicolon is clangd's error with its fix, and a result for older text adds nothing`() = withCFile("int x = 1\nint y;\n") { editor ->
    awaitDiagnostics(editor)
    val diagnostic = LanguageServerDiagnosticService.getInstance(editor.project).diagnostics(editor.virtualFile).values.single().single()
    val annotator = ExternalLanguageServerDiagnosticsAnnotator()
    val result = annotator.doAnnotate(annotator.collectInformation(editor.psiFile, editor, false))
    fun apply() = AnnotationHolder().also { annotator.apply(editor.psiFile, result, it) }.annotations
    val annotation = apply().single()
    val range = UTF16.rangeToTextRange(editor.document, diagnostic.range)
    assertEquals(listOf(HighlightSeverity.ERROR, diagnostic.message, range, "insert ';'"), listOf(annotation.severity, annotation.message, annotation.range, annotation.fixes.single().getText()))
    annotation.fixes.single().invoke(editor.project, editor, null)
    assertEquals("int x = 1;\nint y;\n", editor.document.text)
    assertEquals(listOf(), apply())
  }

  @Test
  fun `an empty range is widened to the word around it`() {
    val file = PsiFile(Project("/"), VirtualFile("/main.c"))
    val range = LanguageServerDiagnosticsSupport().diagnosticTextRange(file, Document("int value;"), LanguageServerWordSelectionSupport(), Diagnostic(), TextRange(6, 6))
    assertEquals(TextRange(4, 9), range)
  }
}

class OnTypeFormattingTest {
  @Test
  fun `Enter after a brace is indented by clangd, and no other character sends a request`() = withCFile("void f() {\n}\n") { editor ->
    editor.caretModel.moveToOffset(10)
    type(editor, '\n')
    assertEquals("void f() {\n  \n}\n", editor.document.text)
    ApplicationManager.getApplication().runWriteAction { LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, editor.psiFile, 'x') }
    assertTrue(editor.configuration.scope.coroutineContext.job.children.none())
  }

  @Test
  fun `the edits of one answer all refer to the text before the first`() {
    val document = Document("ab\ncd")
    val edits = listOf(0 to 0 to 1 to "X", 1 to 1 to 2 to "YY", 0 to 2 to 2 to "1", 0 to 2 to 2 to "2")
      .map { (position, text) -> TextEdit(Range(Position(position.first.first, position.first.second), Position(position.first.first, position.second)), text) }
    ApplicationManager.getApplication().runWriteAction { TextEdits.applyTextEditsInWriteAction(document, UTF16, edits) }
    assertEquals("Xb12\ncYY", document.text)
  }
}

class RegistryTest {
  private val registry = DefaultLanguageServerSupportRegistry.getInstance()

  @Test
  fun `a support is listed and heard of, and when its scope ends, removed and its clangd stopped`() {
    val heard = CompletableFuture<LanguageServerSupport>()
    val listener = object : LanguageServerSupportRegistryListener {
      override fun languageServerSupportAdded(languageServerSupport: LanguageServerSupport) = Unit.also { heard.complete(languageServerSupport) }
    }
    ApplicationManager.getApplication().messageBus.connect().subscribe(LanguageServerSupportRegistryListener.TOPIC, listener)
    val support = ClangdSupport()
    withCFile("int x;\n", support) {
      assertEquals(listOf(support, support), listOf(heard.get(), registry.registered.single()))
      support.pluginScope.cancel()
      assertEquals(0, it.configuration.process.waitFor())
      assertEquals(listOf(), registry.registered)
    }
  }

  @Test
  fun `assertIsRegistered throws for an id without a support and for one with two`() {
    val two = List(2) { ClangdSupport() }
    assertFailsWith<IllegalStateException> { registry.assertIsRegistered(two[0].id) }
    two.forEach(registry::register)
    assertFailsWith<IllegalStateException> { registry.assertIsRegistered(two[0].id) }
    two.forEach(registry::remove)
  }
}

/** Sends two partial results for a code action request, then answers; fails a request without diagnostics. */
class PartialResultsServer {
  lateinit var client: LanguageClient

  @JsonRequest("textDocument/codeAction")
  fun codeAction(params: CodeActionParams) = CompletableFuture.supplyAsync {
    if (params.context.diagnostics.isEmpty()) throw ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "none", null))
    listOf("first", "second").forEach { client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(listOf(CodeAction(it))))) }
    listOf<CodeAction>()
  }
}

class PartialResultsTest {
  private val server = PartialResultsServer()
  private val client = DefaultLanguageClient(ProjectManager.getInstance().loadAndOpenProject("/"))
  private val adapter = PipedInputStream().let { toServer ->
    val toClient = PipedInputStream()
    server.client = Launcher.createLauncher(server, LanguageClient::class.java, toServer, PipedOutputStream(toClient)).apply { startListening() }.remoteProxy
    val proxy = LSPLauncher.createClientLauncher(client, toClient, PipedOutputStream(toServer)).apply { startListening() }.remoteProxy
    SuspendingIdeLanguageServerAdapter(proxy, CoroutineScope(SupervisorJob()), {}, Dispatchers.IO).also { client.server = it }
  }

  private fun request(vararg diagnostics: Diagnostic) = adapter.requestPartialResults(
    object : TypeToken<List<CodeAction>>() {},
    CodeActionParams(TextDocumentIdentifier("file:///main.c"), Range(Position(), Position()), CodeActionContext(diagnostics.asList())),
  ) { adapter.textDocumentService.codeAction(this) }

  @Test
  fun `partial results arrive in order, then the channel closes and drops its subscription`() = runBlocking {
    assertEquals(listOf("first", "second"), request(Diagnostic()).toList().map { it.single().title })
    withTimeout(10_000) { while (adapter.partialResultsSubscriptions.isNotEmpty()) delay(10) }
  }

  @Test
  fun `a failing request closes the channel with its error`() = runBlocking<Unit> {
    assertFailsWith<ResponseErrorException> { request().receive() }
  }
}
