package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger

val lspClientLogger = Logger.getInstance("dev.j_a.ide.lsp")
