// Stand-in for the IntelliJ Platform.
package com.intellij.ui

import java.awt.Color

class JBColor(rgb: Int) : Color(rgb) {
  companion object { val GREEN = JBColor(0x00ff00) }
}
