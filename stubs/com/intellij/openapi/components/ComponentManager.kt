// Stand-in for the IntelliJ Platform: services come from plugin.xml.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.*
import org.w3c.dom.Element

abstract class ComponentManager {
  private val services = HashMap<Class<*>, Any>()
  val messageBus = MessageBus()
  fun <T : Any> getService(serviceClass: Class<T>) = synchronized(services) {
    services.getOrPut(serviceClass) {
      // An undeclared service throws NoSuchElementException here, whereas the platform's
      // getService returns null.
      val entry = pluginXml(if (this is Project) "projectService" else "applicationService")
        .first { serviceClass.name in listOf(it.getAttribute("serviceInterface"), it.getAttribute("serviceImplementation")) }
      val constructor = Class.forName(entry.getAttribute("serviceImplementation")).declaredConstructors.single().apply { isAccessible = true }
      // The injected scope has no parent and is never cancelled, unlike the platform's service
      // scope.
      constructor.newInstance(*constructor.parameterTypes.map { if (it == CoroutineScope::class.java) CoroutineScope(SupervisorJob()) else this }.toTypedArray())
    } as T
  }
}

private fun pluginXml(tag: String) = DocumentBuilderFactory.newInstance().newDocumentBuilder()
  .parse(ComponentManager::class.java.getResourceAsStream("/META-INF/plugin.xml")).getElementsByTagName(tag)
  .let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

inline fun <reified T : Any> service() = ApplicationManager.getApplication().getService(T::class.java)

suspend inline fun <reified T : Any> serviceAsync() = service<T>()

inline fun <reified T : Any> Project.service() = getService(T::class.java)
