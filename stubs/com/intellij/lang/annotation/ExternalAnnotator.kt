// Stand-in for the IntelliJ Platform.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfo, AnnotationResult> {
  open fun isDumbAware() = false
  /**
   * These three are abstract here, whereas the platform gives them defaults.
   */
  abstract fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfo?
  abstract fun doAnnotate(collectedInfo: InitialInfo?): AnnotationResult?
  abstract fun apply(file: PsiFile, annotationResult: AnnotationResult?, holder: AnnotationHolder)
}

enum class HighlightSeverity { ERROR, WARNING, WEAK_WARNING, INFORMATION }

class AnnotationHolder {
  val annotations = mutableListOf<AnnotationBuilder>()
  fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(this, severity, message)
}

class AnnotationBuilder internal constructor(private val holder: AnnotationHolder, val severity: HighlightSeverity, val message: String) {
  var range: TextRange? = null
  val fixes = mutableListOf<IntentionAction>()
  fun range(range: TextRange) = apply { this.range = range }
  /**
   * tooltip, highlightType and enforcedTextAttributes store nothing here; the platform applies
   * them to the annotation.
   */
  fun tooltip(tooltip: String) = this
  fun highlightType(highlightType: ProblemHighlightType) = this
  fun enforcedTextAttributes(enforcedTextAttributes: TextAttributes) = this
  fun withFix(fix: IntentionAction) = apply { fixes += fix }
  fun create() = holder.annotations.add(this)
}
