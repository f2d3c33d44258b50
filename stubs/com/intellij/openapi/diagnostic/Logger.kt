// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.diagnostic

import java.util.logging.Level.*

class Logger(category: String) {
  private val logger = java.util.logging.Logger.getLogger(category)
  fun debug(message: String, t: Throwable? = null) = logger.log(FINE, message, t)
  fun warn(message: String, t: Throwable? = null) = logger.log(WARNING, message, t)
  companion object { fun getInstance(category: String) = Logger(category) }
}
