package dev.j_a.ide.lsp.example

import com.intellij.lang.annotation.*
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import kotlinx.coroutines.*
import org.eclipse.lsp4j.services.LanguageServer

/** The plugin's part: a support that starts clangd for C files. */
class ClangdSupport(override val pluginScope: CoroutineScope = CoroutineScope(SupervisorJob())) : LanguageServerSupport {
  override val id = LanguageServerSupportId("clangd")

  val descriptor = object : LanguageServerDescriptor<LanguageServer>(this, LanguageServer::class.java) {
    override fun isSupportedFile(file: VirtualFile) = file.extension == "c"

    override fun createCommandLine() = listOf("clangd")
  }

  override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {
    if (descriptor.isSupportedFile(file)) serverStarter.ensureStarted(descriptor)
  }
}

// The host's part, as the IntelliJ Platform would do it.

/** Registers [support], opens [path] in a project of its folder, runs [use], then removes the support and so stops its servers. */
fun withClangd(path: Path, support: LanguageServerSupport = ClangdSupport(), use: (Editor) -> Unit) {
  LanguageServerSupportRegistry.getInstance().register(support)
  try {
    val project = ProjectManager.getInstance().loadAndOpenProject(path.parent.toString())
    val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    use(FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)!!)
  } finally {
    LanguageServerSupportRegistry.getInstance().remove(support)
  }
}

/** Waits until the servers have published diagnostics for the editor's file. */
fun awaitDiagnostics(editor: Editor) {
  while (LanguageServerDiagnosticService.getInstance(editor.project).diagnostics(editor.virtualFile).isEmpty()) Thread.sleep(50)
}

/** Runs the external annotators as the host does: collectInformation, doAnnotate off the main thread, apply. */
fun annotate(editor: Editor): List<AnnotationBuilder> {
  val file = PsiManager.getInstance(editor.project).findFile(editor.virtualFile)
  val holder = AnnotationHolder()
  ExtensionPointName<ExternalAnnotator<Any, Any>>("com.intellij.externalAnnotator").extensionList.forEach { annotator ->
    val information = annotator.collectInformation(file, editor, false)
    annotator.apply(file, CompletableFuture.supplyAsync { annotator.doAnnotate(information) }.get(), holder)
  }
  return holder.annotations
}

/** Types [c] at the caret and waits for the server requests that it started. */
fun type(editor: Editor, c: Char) {
  TypedAction.getInstance().actionPerformed(editor, c, DataContext.EMPTY_CONTEXT)
  runBlocking {
    LanguageServerManager.getInstance(editor.project).serverConfigurations().forEach { configuration ->
      configuration.scope.coroutineContext.job.children.forEach { it.join() }
    }
  }
}

/** Shows what the library does with clangd for the C file named on the command line. */
fun main(args: Array<String>) {
  withClangd(Path.of(args[0]).toAbsolutePath()) { editor ->
    awaitDiagnostics(editor)
    val annotations = annotate(editor)
    annotations.forEach { println("${it.severity} ${it.range} ${it.message}; fixes: ${it.fixes.map { fix -> fix.getText() }}") }
    annotations.firstOrNull()?.fixes?.firstOrNull()?.invoke(editor.project, editor, null)
    println("After the first fix:\n${editor.document.text}")
    editor.caretModel.moveToOffset(editor.document.getLineEndOffset(0))
    type(editor, '\n')
    println("After Enter at the end of the first line:\n${editor.document.text}")
  }
  exitProcess(0)
}
