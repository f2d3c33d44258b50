/*
 * Hands out progress tokens 1, 2, 3 and so on as integers; the atomic counter keeps them distinct
 * across threads.
 */
package dev.j_a.ide.lsp.lsp4j

import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.lsp4j.jsonrpc.messages.Either

class IntWorkDoneSequence {
  private val last = AtomicInteger()

  fun nextToken(): Either<String, Int> = Either.forRight(last.incrementAndGet())
}
