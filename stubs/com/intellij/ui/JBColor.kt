// Stands in for the IntelliJ Platform.
package com.intellij.ui

import java.awt.Color

class JBColor(rgb: Int, darkRgb: Int) : Color(rgb) {
  companion object {
    val GREEN = JBColor(0x00ff00, 0x62b543)
  }
}
