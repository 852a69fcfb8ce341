package com.obnerex.community.bridge

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Pairs each promise the page settles through the promise bridge with the native code awaiting it.
 */
class BridgePromiseManager {
    private val promises = ConcurrentHashMap<String, CompletableDeferred<String?>>()

    private fun promise(id: String) = promises.getOrPut(id) { CompletableDeferred() }

    fun resolve(id: String, result: String?) {
        promise(id).complete(result)
    }

    fun reject(id: String, error: String?) {
        promise(id).completeExceptionally(IllegalStateException(error ?: "The page rejected promise $id"))
    }

    suspend fun await(id: String): String? = try {
        promise(id).await()
    } finally {
        promises.remove(id)
    }
}
