// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.BuildNumber
import java.util.concurrent.CompletableFuture

class Application internal constructor() : ComponentManager() {
  fun executeOnPooledThread(action: Runnable) = CompletableFuture.runAsync(action)
  fun <T> runWriteAction(action: () -> T) = synchronized(this, action)
}

object ApplicationManager {
  private val application = Application()
  fun getApplication() = application
}

object ApplicationInfo {
  val versionName = "IntelliJ Platform stand-in"
  val build = BuildNumber(251)
  fun getInstance() = this
}

/**
 * Runs the action directly, taking no read lock as the platform does.
 */
suspend fun <T> readAction(action: () -> T) = action()
