package dev.j_a.ide.lsp.api.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction

/** A server's code action as an intention. */
interface LanguageServerActionAdapter : IntentionAction
