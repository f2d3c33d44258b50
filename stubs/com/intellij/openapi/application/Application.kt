// Stands in for the IntelliJ Platform: the application, its services and its write lock.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.BuildNumber
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class Application internal constructor() : ComponentManager() {
  private val writeAccess = ThreadLocal.withInitial { false }
  val isWriteAccessAllowed: Boolean get() = writeAccess.get()

  fun executeOnPooledThread(action: Runnable): Future<*> = CompletableFuture.runAsync(action)

  fun <T> runWriteAction(action: () -> T): T = synchronized(this) {
    val outer = writeAccess.get()
    writeAccess.set(true)
    try {
      action()
    } finally {
      writeAccess.set(outer)
    }
  }
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}

class ApplicationInfo private constructor() {
  val versionName = "IntelliJ Platform stand-in"
  val build = BuildNumber(251)

  companion object {
    fun getInstance() = ApplicationInfo()
  }
}

suspend fun <T> readAction(action: () -> T): T = action()
