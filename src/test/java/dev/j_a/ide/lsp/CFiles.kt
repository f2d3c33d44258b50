package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.example.*
import java.nio.file.Files
import kotlin.io.path.writeText

fun withCFile(text: String, support: LanguageServerSupport = ClangdSupport(), test: (com.intellij.openapi.editor.Editor) -> Unit) =
  withClangd(Files.createTempDirectory("lsp").resolve("main.c").apply { writeText(text) }, support, test)
