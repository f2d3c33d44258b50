// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.pluginXml

class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = pluginXml(name.removePrefix("com.intellij.")).map {
      ApplicationManager.getApplication().instantiate(it.getAttribute("implementation").ifEmpty { it.getAttribute("implementationClass") }) as T
    }
}
