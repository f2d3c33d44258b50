package dev.j_a.ide.lsp.example

import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.features.diagnostics.LanguageServerDiagnosticService
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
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

/** Registers [support], opens the folder of [path] as a project and the file in an editor. */
fun openFile(support: LanguageServerSupport, path: Path): Editor {
  LanguageServerSupportRegistry.getInstance().register(support)
  val project = ProjectManager.getInstance().loadAndOpenProject(path.parent.toString())
  val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
  return FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)!!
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
  val editor = openFile(ClangdSupport(), Path.of(args[0]).toAbsolutePath())
  awaitDiagnostics(editor)
  val annotations = annotate(editor)
  annotations.forEach { println("${it.severity} ${it.range} ${it.message}; fixes: ${it.fixes.map { fix -> fix.getText() }}") }
  annotations.firstOrNull()?.fixes?.firstOrNull()?.invoke(editor.project, editor, null)
  println("After the first fix:\n${editor.document.text}")
  editor.caretModel.moveToOffset(editor.document.getLineEndOffset(0))
  type(editor, '\n')
  println("After Enter at the end of the first line:\n${editor.document.text}")
  LanguageServerSupportRegistry.getInstance().dispose()
  exitProcess(0)
}
