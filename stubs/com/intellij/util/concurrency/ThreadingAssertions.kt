// Stand-in for the IntelliJ Platform.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ApplicationManager
import java.awt.EventQueue

object ThreadingAssertions {
  fun assertBackgroundThread() = check(!EventQueue.isDispatchThread()) { "Must not run on the event dispatch thread" }

  fun assertWriteAccess() = check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Write access is required" }
}
