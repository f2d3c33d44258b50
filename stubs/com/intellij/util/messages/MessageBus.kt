// Stand-in for the IntelliJ Platform: a publisher calls the topic's plugin.xml listeners and subscribers.
package com.intellij.util.messages

import com.intellij.openapi.components.*
import com.intellij.openapi.project.Project
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus internal constructor(private val owner: ComponentManager) {
  internal val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  fun connect() = MessageBusConnection(this)
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>) = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
    val listeners = pluginXml("listener").filter {
      it.getAttribute("topic") == topic.listenerClass.name && (it.parentNode.nodeName == "projectListeners") == (owner is Project)
    }.map { owner.instantiate(it.getAttribute("class")) }
    (listeners + subscribers.filter { it.first == topic }.map { it.second }).forEach { method.invoke(it, *args.orEmpty()) }
  } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribers.add(topic to handler)
}
