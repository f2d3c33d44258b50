// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.progress

import kotlinx.coroutines.*

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T) = runBlocking(block = action)
