// Stand-in for the IntelliJ Platform.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.*
import kotlinx.coroutines.*

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext) =
  CoroutineScope(coroutineContext + context + SupervisorJob(coroutineContext.job))
