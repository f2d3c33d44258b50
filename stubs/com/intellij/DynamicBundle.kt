// Stands in for the IntelliJ Platform: reads a properties bundle.
package com.intellij

import java.util.Locale
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  fun getMessage(key: String): String = ResourceBundle.getBundle(pathToBundle).getString(key)

  companion object {
    fun getLocale(): Locale = Locale.getDefault()
  }
}
