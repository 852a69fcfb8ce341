package com.obnerex.community.service

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Constructs a [DedupeJob] class. DedupeJob is a utility class that can be used to dedupe requests
 * for a given block within a certain [staleDuration] interval. By using either the [withParamFetcher] or
 * [withoutParamFetcher] functions to construct DedupeJob, you are required to pass in a [fetcher] which will be used to
 * construct-and take an optional [paramHasher] to hash the passed-in `parameter` (if necessary). Once constructed,
 * you can then subsequently access the data from the underlying [fetcher] by invoking [get] on the constructed [DedupeJob]
 * object.
 *
 * Thread-safety: This class is designed to be thread-safe, and provides synchronized access to the
 * underlying cache.
 *
 * [T] is the type of data that the underlying fetcher will operate on. [P] is the type of the
 * parameter that will be passed to the [Fetcher.WithParam] function, or [Unit] for the [Fetcher.WithoutParam] function.
 */
open class DedupeJob<T, P>(
    private val fetcher: Fetcher<T, P>,
    private val staleDuration: Long,
    private val paramHasher: ((P?) -> String)? = null,
) {
    sealed class Fetcher<T, P> {
        class WithParam<T, P>(val function: suspend (P) -> T) : Fetcher<T, P>()
        class WithoutParam<T>(val function: suspend () -> T) : Fetcher<T, Unit>()
    }

    companion object {
        fun <T, P> withParamFetcher(
            fetcher: suspend (P) -> T,
            staleDuration: Long,
            paramHasher: ((P?) -> String)? = null,
        ): DedupeJob<T, P> = DedupeJob(Fetcher.WithParam(fetcher), staleDuration, paramHasher)

        fun <T> withoutParamFetcher(
            fetcher: suspend () -> T,
            staleDuration: Long,
        ): DedupeJob<T, Unit> = DedupeJob(Fetcher.WithoutParam(fetcher), staleDuration)
    }

    private var lastFetchTime: Long = 0
    private var lastParameterHash: String? = null
    private val cache = MutableStateFlow<T?>(null)
    private val mutex = Mutex()
    private val isFetching = AtomicBoolean(false)
    private var fetchOperation: CompletableDeferred<T?> = CompletableDeferred()

    /**
     * The mutex is held for the whole call, including the fetch, so concurrent callers run one
     * after another and reuse the value the first one stored.
     */
    suspend fun get(parameter: P? = null): T = mutex.withLock {
        val currentTime = System.currentTimeMillis()
        // A null parameter without a hasher yields a null hash, which matches a previous null
        // hash.
        val currentParameterHash = paramHasher?.invoke(parameter) ?: parameter?.toString()

        // The cache is fresh only when it is non-null, keyed by the same hash, and no older than
        // staleDuration. The last check rejects a clock that has moved backwards. With
        // staleDuration 5000 and a fetch at 10000, a call at 15000 reuses the value and one at
        // 15001 refetches.
        val cacheIsUpToDate = cache.value != null
            && lastParameterHash == currentParameterHash
            && (currentTime - lastFetchTime <= staleDuration)
            && currentTime >= lastFetchTime

        if (!cacheIsUpToDate) {
            if (isFetching.compareAndSet(false, true)) {
                fetchValue(parameter, currentParameterHash)
            } else {
                fetchOperation.await()
            }
        }

        // A fetch that throws leaves the same parameter's previous value in place; with no earlier
        // value, or with a null parameter to a WithParam fetcher, this throws.
        cache.value ?: throw IllegalStateException("Cache value is null after fetch operation.")
    }

    private suspend fun fetchValue(parameter: P?, currentParameterHash: String?) {
        // Each fetch gets a new deferred so waiters never see an earlier fetch's result.
        fetchOperation = CompletableDeferred()

        try {
            cache.value = when (val fetcher = this.fetcher) {
                is Fetcher.WithParam<T, P> -> parameter?.let { fetcher.function(parameter) }
                is Fetcher.WithoutParam<T> -> fetcher.function()
            }
            // Staleness counts from when the fetch finished, not from when it was requested.
            lastFetchTime = System.currentTimeMillis()
            lastParameterHash = currentParameterHash
            fetchOperation.complete(cache.value)
        } catch (e: Exception) {
            fetchOperation.completeExceptionally(e)
            // The value kept belongs to another parameter, so this caller gets the failure.
            if (lastParameterHash != currentParameterHash) throw e
        } finally {
            // Reset even on failure so the next stale call fetches again.
            isFetching.set(false)
        }
    }
}
