// Stand-in for the IntelliJ Platform.
package com.intellij.util.messages

import com.intellij.openapi.components.*
import com.intellij.openapi.project.Project
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus internal constructor(private val owner: ComponentManager) {
  internal val handlers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect() = MessageBusConnection(this)

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      val declared = pluginXml("listener").filter {
        it.getAttribute("topic") == topic.listenerClass.name && (it.parentNode.nodeName == "projectListeners") == (owner is Project)
      }.map { owner.instantiate(it.getAttribute("class")) }
      (declared + handlers.filter { it.first == topic }.map { it.second }).forEach { method.invoke(it, *args.orEmpty()) }
      null
    } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    bus.handlers += topic to handler
  }
}
