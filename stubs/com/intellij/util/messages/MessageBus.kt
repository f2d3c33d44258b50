// Stand-in for the IntelliJ Platform.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(displayName: String, val listenerClass: Class<L>)

class MessageBus {
  internal val subscribers = CopyOnWriteArrayList<Any>()
  fun connect() = MessageBusConnection(this)
  fun <L : Any> syncPublisher(topic: Topic<L>) = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
    subscribers.filter(topic.listenerClass::isInstance).forEach { method.invoke(it, *args.orEmpty()) }
  } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  /**
   * Topic ignored here, unlike IntelliJ, which delivers per topic.
   */
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribers.add(handler)
}
