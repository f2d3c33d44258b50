// Stand-in for the IntelliJ Platform: services and listeners come from plugin.xml.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.*
import org.w3c.dom.Element

abstract class ComponentManager {
  private val services = HashMap<Class<*>, Any>()
  val messageBus = MessageBus(this)

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services.getOrPut(serviceClass) {
      val tag = if (this is Project) "projectService" else "applicationService"
      val entry = pluginXml(tag).first {
        serviceClass.name == it.getAttribute("serviceInterface") || serviceClass.name == it.getAttribute("serviceImplementation")
      }
      instantiate(entry.getAttribute("serviceImplementation"))
    } as T
  }

  /** Gives the constructor this component and, where it asks for one, a new coroutine scope. */
  internal fun instantiate(className: String): Any {
    val constructor = Class.forName(className).declaredConstructors.single()
    constructor.isAccessible = true
    val arguments = constructor.parameterTypes.map { if (it == CoroutineScope::class.java) CoroutineScope(SupervisorJob()) else this }
    return constructor.newInstance(*arguments.toTypedArray())
  }
}

internal fun pluginXml(tag: String): List<Element> {
  val xml = ComponentManager::class.java.getResourceAsStream("/META-INF/plugin.xml")
  val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName(tag)
  return List(nodes.length) { nodes.item(it) as Element }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

suspend inline fun <reified T : Any> serviceAsync(): T = service()

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
