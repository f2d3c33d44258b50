// Stand-in for the IntelliJ Platform.
package com.intellij

import java.util.*

open class DynamicBundle(private val pathToBundle: String) {
  // No parameters or placeholder formatting here, unlike the platform's getMessage.
  fun getMessage(key: String): String = ResourceBundle.getBundle(pathToBundle).getString(key)
  companion object { fun getLocale(): Locale = Locale.getDefault() }
}
