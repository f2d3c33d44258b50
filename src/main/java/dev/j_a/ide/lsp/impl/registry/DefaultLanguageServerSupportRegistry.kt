/*
 * Keeps the application-wide list of registered LanguageServerSupport instances and ties each
 * registration to a coroutine scope. Registering adds the support, publishes it to listeners on a
 * pooled thread, and makes completion of the scope call remove. Removing drops the support and
 * stops its servers in open projects; disposal removes every remaining support. Supports can also
 * be checked by id.
 */
package dev.j_a.ide.lsp.impl.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.messages.Topic

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.coroutines.onComplete

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class DefaultLanguageServerSupportRegistry(private val cs: CoroutineScope) :
  LanguageServerSupportRegistry {
  /**
   * A copy-on-write list, so registered and the iteration in dispose see a snapshot while register
   * or remove change the list.
   */
  private val registeredServerSupport = CopyOnWriteArrayList<LanguageServerSupport>()

  override fun register(languageServerSupport: LanguageServerSupport) {
    // by default, registration is bound to the plugin's scope
    @Suppress("DEPRECATION") this.register(languageServerSupport, languageServerSupport.pluginScope)
  }

  fun register(
    languageServerSupport: LanguageServerSupport,
    scope: CoroutineScope,
  ) {
    // Registering the same instance twice is rejected only when assertions are enabled.
    assert(languageServerSupport !in registeredServerSupport) {
      "$languageServerSupport must not already be in $registeredServerSupport"
    }
    registeredServerSupport += languageServerSupport
    scope.onComplete {
      lspClientLogger.debug(
          "Scope of ${languageServerSupport.id} was cancelled, calling remove to deregister and stop servers")
      // Removal is dispatched onto Dispatchers.Default with the registry's own scope context, not
      // run inside the completion callback.
      Dispatchers.Default.dispatch(cs.coroutineContext) { remove(languageServerSupport) }
    }
    // Listeners are notified from a pooled thread, so register returns without waiting for them.
    ApplicationManager.getApplication().executeOnPooledThread {
      ApplicationManager.getApplication().messageBus
          .syncPublisher(LanguageServerSupportRegistryListener.TOPIC)
          .languageServerSupportAdded(languageServerSupport)
    }
  }

  override fun remove(languageServerSupport: LanguageServerSupport) {
    lspClientLogger.debug(
        "Removing ${languageServerSupport.id} and stopping all servers")
    registeredServerSupport -= languageServerSupport
    assert(languageServerSupport !in registeredServerSupport)
    // Only open projects that are neither disposed nor the default project have their servers for
    // this support stopped.
    ProjectManager.getInstance().openProjects.forEach { project ->
      if (!project.isDisposed && !project.isDefault) {
        LanguageServerManager.getInstance(project).stopServers(languageServerSupport)
      }
    }
  }

  @Suppress("UnstableApiUsage")
  override fun dispose() {
    lspClientLogger.debug("Disposing LanguageServerSupportRegistry, stopping all servers")
    // Iteration works on a snapshot, so removing entries while iterating is safe
    registeredServerSupport.forEach { remove(it) }
  }

  override val registered: Collection<LanguageServerSupport>
    get() = registeredServerSupport

  /**
   * Throws IllegalStateException unless exactly one registered support has this id; zero matches
   * and two or more matches give different messages.
   */
  internal fun assertIsRegistered(id: LanguageServerSupportId) {
    val matchingServerSupports = findById(id)
    if (matchingServerSupports.isEmpty()) {
      throw IllegalStateException("No LanguageServerSupport is registered for ID $id")
    }
    if (matchingServerSupports.size != 1) {
      throw IllegalStateException(
        "More than one LanguageServerSupport registered for ID $id: $matchingServerSupports"
      )
    }
  }

  private fun findById(id: LanguageServerSupportId): List<LanguageServerSupport> =
    registeredServerSupport.filter { it.id == id }

  companion object {
    fun getInstance(): DefaultLanguageServerSupportRegistry =
      LanguageServerSupportRegistry.getInstance() as DefaultLanguageServerSupportRegistry

    suspend fun getInstanceAsync(): DefaultLanguageServerSupportRegistry =
      LanguageServerSupportRegistry.getInstanceAsync() as DefaultLanguageServerSupportRegistry
  }
}

/**
 * Subscribers on TOPIC receive each support after register adds it, called on a pooled thread.
 */
fun interface LanguageServerSupportRegistryListener {
  fun languageServerSupportAdded(languageServerSupport: LanguageServerSupport)

  companion object {
    val TOPIC = Topic("language server supports", LanguageServerSupportRegistryListener::class.java)
  }
}
