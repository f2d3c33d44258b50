// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val isEmpty get() = startOffset == endOffset
}

class BuildNumber(val baselineVersion: Int)
