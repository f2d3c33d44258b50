/*
 * Makes server code actions IntelliJ intention actions, so they can be attached to annotations as
 * fixes.
 */
package dev.j_a.ide.lsp.api.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction

interface LanguageServerActionAdapter : IntentionAction
