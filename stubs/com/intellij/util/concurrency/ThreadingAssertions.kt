// Stand-in for the IntelliJ Platform: it checks nothing.
package com.intellij.util.concurrency

object ThreadingAssertions {
  fun assertBackgroundThread() {}
  fun assertWriteAccess() {}
}
