/*
 * Runs clangd on one C file outside a normal editor session and prints what the client makes of
 * it. withClangd registers the support and opens the file's directory as a project. It announces
 * the file so that the manager offers it to the support, which starts clangd for .c files, and it
 * waits for published diagnostics before handing an Editor to the caller. main then annotates the
 * file, applies the first quick fix and types Enter. typeEnter blocks until the jobs running in
 * each server's scope have ended.
 */
package dev.j_a.ide.lsp.example

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.features.diagnostics.*
import dev.j_a.ide.lsp.features.onTypeFormatting.*
import dev.j_a.ide.lsp.impl.languageServer.LanguageServerFileOpenListener
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import kotlinx.coroutines.*
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The default pluginScope has a SupervisorJob, so one failing child does not cancel the others;
 * the registry test cancels this scope to end the support.
 */
class ClangdSupport(override val pluginScope: CoroutineScope = CoroutineScope(SupervisorJob())) : LanguageServerSupport {
  /**
   * Every ClangdSupport has this same id, because LanguageServerSupportId compares by its string.
   */
  override val id = LanguageServerSupportId("clangd")
  /**
   * Claims only files whose extension is exactly "c", so headers never reach this server. The
   * command is the bare program name, which ProcessBuilder looks up on the PATH.
   */
  private val descriptor = object : LanguageServerDescriptor<LanguageServer>(this, LanguageServer::class.java) {
    override fun isSupportedFile(file: VirtualFile) = file.extension == "c"
    override fun createCommandLine() = listOf("clangd")
  }

  override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {
    // Called for every opened file; any other file is ignored, so no server starts for it.
    if (descriptor.isSupportedFile(file)) serverStarter.ensureStarted(descriptor)
  }
}

/** The host's part: opens [path] with [support] registered, for [use]; removing the support stops its servers. */
fun withClangd(path: Path, support: LanguageServerSupport = ClangdSupport(), use: (Editor) -> Unit) {
  LanguageServerSupportRegistry.getInstance().register(support)
  val project = ProjectManager.getInstance().loadAndOpenProject(path.parent.toString())
  // The path must name an existing file, or the !! throws.
  val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
  try {
    // Calls the open listener directly, as the platform does when an editor opens; this makes the
    // manager send didOpen and offer the file to the support.
    LanguageServerFileOpenListener(project).fileOpened(FileEditorManager(), file)
    // Polls every 50 ms until some server has published for this file. The map gains an entry even
    // when the published list is empty, so a file with no problems also ends the wait.
    while (LanguageServerDiagnosticService.getInstance(project).diagnostics(file).isEmpty()) Thread.sleep(50)
    use(Editor(FileDocumentManager.getInstance().getDocument(file)!!, file, project))
  } finally {
    // Runs whether use returns or throws.
    LanguageServerSupportRegistry.getInstance().remove(support)
  }
}

/** Types Enter at the caret through the Enter handler, and waits for the requests that it started. */
fun typeEnter(editor: Editor) {
  ApplicationManager.getApplication().runWriteAction {
    // Inserts the line break and steps the caret past it, so postProcessEnter sees the text and
    // caret as they are just after Enter; all three steps share one write action.
    editor.document.insertString(editor.caretModel.offset, "\n")
    editor.caretModel.moveToOffset(editor.caretModel.offset + 1)
    LanguageServerEnterHandler().postProcessEnter(PsiFile(editor.project, editor.virtualFile), editor, object : DataContext {})
  }
  // Joins each child job of every server's scope, which is where sendRequest launches requests, so
  // the caller reads the document only after those jobs end.
  runBlocking { LanguageServerManager.getInstance(editor.project).serverConfigurations().forEach { it.scope.coroutineContext.job.children.forEach { it.join() } } }
}

/**
 * args[0] is the C file's path, made absolute so that it has a parent directory to open as the
 * project. exitProcess ends the JVM with status 0 once withClangd returns, whatever threads are
 * still running.
 */
fun main(args: Array<String>) = withClangd(Path.of(args[0]).toAbsolutePath()) { editor ->
  // As the host runs the annotator: doAnnotate off this thread.
  val file = PsiFile(editor.project, editor.virtualFile)
  val annotator = ExternalLanguageServerDiagnosticsAnnotator()
  val information = annotator.collectInformation(file, editor, false)
  // collectInformation runs on this thread and doAnnotate on a pool thread; get() waits for that
  // result before apply fills a fresh holder.
  val annotations = AnnotationHolder().also { annotator.apply(file, CompletableFuture.supplyAsync { annotator.doAnnotate(information) }.get(), it) }.annotations
  annotations.forEach { println("${it.severity} ${it.range} ${it.message}; fixes: ${it.fixes.map { fix -> fix.getText() }}") }
  // Invokes the first fix of the first annotation; with no annotation or no fix, the safe calls
  // make this do nothing.
  annotations.firstOrNull()?.fixes?.firstOrNull()?.invoke(editor.project, editor, file)
  println("After the fix:\n${editor.document.text}")
  // Puts the caret at the end of the first line, so Enter opens a new second line.
  editor.caretModel.moveToOffset(editor.document.getLineEndOffset(0))
  typeEnter(editor)
  println("After Enter:\n${editor.document.text}")
}.also { exitProcess(0) }
