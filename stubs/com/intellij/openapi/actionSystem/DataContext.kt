// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.actionSystem

interface DataContext {
  companion object {
    val EMPTY_CONTEXT = object : DataContext {}
  }
}
