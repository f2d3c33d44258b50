// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.BuildNumber
import java.util.concurrent.CompletableFuture

class Application internal constructor() : ComponentManager() {
  private val writeAccess = ThreadLocal.withInitial { false }
  val isWriteAccessAllowed: Boolean get() = writeAccess.get()
  fun executeOnPooledThread(action: Runnable) = CompletableFuture.runAsync(action)

  fun <T> runWriteAction(action: () -> T): T = synchronized(this) {
    val outer = writeAccess.get()
    writeAccess.set(true)
    try { action() } finally { writeAccess.set(outer) }
  }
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

suspend fun <T> readAction(action: () -> T): T = action()
