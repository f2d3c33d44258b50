/*
 * Tests the client end to end against a running clangd, plus two parts that run without it.
 * withCFile writes the text to main.c in a fresh temporary directory and runs the test inside
 * withClangd, so each test starts with clangd running and diagnostics published. The
 * partial-results tests use a client and adapter whose launcher reads and writes null streams;
 * progress is fed by calling notifyProgress on the client.
 */
package dev.j_a.ide.lsp

import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.intellij.lang.annotation.*
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.*
import com.intellij.openapi.project.*
import com.intellij.psi.*
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.example.*
import dev.j_a.ide.lsp.features.diagnostics.*
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.features.onTypeFormatting.LanguageServerTypedHandler
import dev.j_a.ide.lsp.impl.languageServer.*
import dev.j_a.ide.lsp.impl.registry.*
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding.UTF16
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.io.*
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.io.path.writeText
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.toList
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher

fun withCFile(text: String, support: LanguageServerSupport = ClangdSupport(), test: (Editor) -> Unit) =
  withClangd(Files.createTempDirectory("lsp").resolve("main.c").apply { writeText(text) }, support, test)

/**
 * single() throws unless exactly one server runs for the project.
 */
val Editor.configuration get() = LanguageServerManager.getInstance(project).serverConfigurations().single()
val Editor.psiFile get() = PsiFile(project, virtualFile)

class StartTest {
  @Test
  fun `an opened C file starts clangd`() = withCFile("int x;\n") {
    // clangd's first trigger character is a newline, so Enter is what sends on-type formatting.
    assertEquals("\n", it.configuration.serverCapabilities.documentOnTypeFormattingProvider.firstTriggerCharacter)
  }
}

class DiagnosticsTest {
  @Test
  fun `a missing semicolon is clangd's error with its fix, and a result for older text adds nothing`() = withCFile("int x = 1\nint y;\n") { editor ->
    val diagnostic = LanguageServerDiagnosticService.getInstance(editor.project).diagnostics(editor.virtualFile).values.single().single()
    val annotator = ExternalLanguageServerDiagnosticsAnnotator()
    // The result is computed once and applied twice: before the fix changes the text and after it.
    val result = annotator.doAnnotate(annotator.collectInformation(editor.psiFile, editor, false))
    fun apply() = AnnotationHolder().also { annotator.apply(editor.psiFile, result, it) }.annotations
    val annotation = apply().single()
    // The range is the diagnostic's range converted from UTF-16 positions, and the single fix is
    // titled insert ';'.
    assertEquals(listOf(HighlightSeverity.ERROR, diagnostic.message, UTF16.rangeToTextRange(editor.document, diagnostic.range), "insert ';'"), listOf(annotation.severity, annotation.message, annotation.range, annotation.fixes.single().getText()))
    // invoke reads only the project, so the file can be null.
    annotation.fixes.single().invoke(editor.project, editor, null)
    assertEquals("int x = 1;\nint y;\n", editor.document.text)
    // The document has changed since result was computed, so applying that result must add
    // nothing.
    assertEquals(listOf(), apply())
  }
}

class OnTypeFormattingTest {
  @Test
  fun `Enter after a brace is indented by clangd, and no other character sends a request`() = withCFile("void f() {\n}\n") { editor ->
    editor.caretModel.moveToOffset(10)
    typeEnter(editor)
    // typeEnter inserted a bare newline, so the two spaces on the new line come from clangd's
    // formatting edits.
    assertEquals("void f() {\n  \n}\n", editor.document.text)
    // 'x' is not clangd's trigger character, so no request may be launched; a request from
    // sendRequest would leave a child job in the server's scope.
    ApplicationManager.getApplication().runWriteAction { LanguageServerTypedHandler().charTyped('x', editor.project, editor, editor.psiFile) }
    assertTrue(editor.configuration.scope.coroutineContext.job.children.none())
  }

  @Test
  fun `the edits of one answer all refer to the text before the first`() {
    fun edit(line: Int, start: Int, end: Int, text: String) = TextEdit(Range(Position(line, start), Position(line, end)), text)
    val document = Document("ab\ncd")
    // X replaces 0..1, YY replaces 4..5, and both inserts sit at offset 2. Reversed and then
    // stably sorted by descending start, they run YY, "2", "1", X: "ab\ncd" becomes "ab\ncYY",
    // then "ab2\ncYY", then "ab12\ncYY", then "Xb12\ncYY".
    val edits = listOf(edit(0, 0, 1, "X"), edit(1, 1, 2, "YY"), edit(0, 2, 2, "1"), edit(0, 2, 2, "2"))
    ApplicationManager.getApplication().runWriteAction { TextEdits.applyTextEditsInWriteAction(document, UTF16, edits) }
    assertEquals("Xb12\ncYY", document.text)
  }
}

class RegistryTest {
  private val registry = DefaultLanguageServerSupportRegistry.getInstance()

  @Test
  fun `a support is listed and heard of, and when its scope ends, removed and its clangd stopped`() {
    val support = ClangdSupport()
    val heard = CompletableFuture<Unit>()
    // Completes heard only for this support's announcement.
    val listener = LanguageServerSupportRegistryListener { if (it == support) heard.complete(Unit) }
    ApplicationManager.getApplication().messageBus.connect().subscribe(LanguageServerSupportRegistryListener.TOPIC, listener)
    withCFile("int x;\n", support) {
      // Fails after 10 seconds if the registry never announces the support.
      heard.get(10, SECONDS)
      assertEquals(support, registry.registered.single())
      val process = it.configuration.process
      // Cancelling the support's scope must remove it from the registry and end its clangd process
      // within 10 seconds.
      support.pluginScope.cancel()
      assertTrue(process.waitFor(10, SECONDS))
      assertEquals(listOf(), registry.registered)
    }
  }

  @Test
  fun `assertIsRegistered throws for an id with no support and for one with two`() {
    // Two separate supports whose ids are equal, because LanguageServerSupportId is a data class.
    val two = List(2) { ClangdSupport() }
    assertFailsWith<IllegalStateException> { registry.assertIsRegistered(two[0].id) }
    two.forEach(registry::register)
    assertFailsWith<IllegalStateException> { registry.assertIsRegistered(two[0].id) }
    // Removed again so that later tests see an empty registry.
    two.forEach(registry::remove)
  }
}

class PartialResultsTest {
  private val client = DefaultLanguageClient(ProjectManager.getInstance().loadAndOpenProject("/"))
  /**
   * The launcher reads and writes null streams, so nothing reaches a real server; the adapter is
   * assigned to the client as start does.
   */
  private val adapter = LSPLauncher.createClientLauncher(client, InputStream.nullInputStream(), OutputStream.nullOutputStream()).remoteProxy
    .let { SuspendingIdeLanguageServerAdapter(it, CoroutineScope(SupervisorJob()), {}, Dispatchers.IO) }.also { client.server = it }

  /** [server] plays the server's part. */
  private fun request(server: suspend CodeActionParams.() -> Unit) = adapter.requestPartialResults(object : TypeToken<List<CodeAction>>() {}, CodeActionParams(), server)

  @Test
  fun `partial results arrive in order, then the channel closes and drops its subscription`() = runBlocking {
    val channel = request {
      // Each notification carries the token set on the params, which the client looks up among the
      // subscriptions.
      listOf("first", "second").forEach { client.notifyProgress(ProgressParams(partialResultToken, Either.forRight(JsonParser.parseString("""[{"title":"$it"}]""")))) }
      yield() // the answer comes after them
    }
    // toList returns only once the channel closes, with the values in the order they were
    // reported.
    assertEquals(listOf("first", "second"), channel.toList().map { it.single().title })
    // Waits up to 10 seconds for the subscription to be dropped after the channel closes.
    withTimeout(10_000) { while (adapter.partialResultsSubscriptions.isNotEmpty()) delay(10) }
  }

  @Test
  fun `a failing request closes the channel with its error`() = runBlocking<Unit> {
    // The sender's IllegalStateException reaches the receiver in place of a value.
    assertFailsWith<IllegalStateException> { request { error("failed") }.receive() }
  }
}
