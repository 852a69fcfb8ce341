// Stand-in for Nimbus's SerializablePluginMethodBinding, written from this app's calls: binds a
// method of the shape (argument, callback) whose argument and callback result are
// kotlinx.serialization types.
package com.salesforce.nimbus

import kotlin.reflect.KFunction2
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class SerializablePluginMethodBinding<A, R>(
    function: KFunction2<A, (R) -> Unit, Unit>,
    private val argSerializer: KSerializer<A>,
    private val resultSerializer: KSerializer<R>,
) : PluginMethodBinding<KFunction2<A, (R) -> Unit, Unit>>(function, function.name) {

    override fun invoke(argsJson: String?, onResult: (String) -> Unit) {
        val arg = json.decodeFromString(argSerializer, if (argsJson.isNullOrBlank()) "null" else argsJson)
        function(arg) { result -> onResult(json.encodeToString(resultSerializer, result)) }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}

/**
 * Binds [function], taking the argument's and result's serializers from their types.
 */
inline fun <reified A, reified R> SerializablePluginMethodBinding(
    function: KFunction2<A, (R) -> Unit, Unit>
): SerializablePluginMethodBinding<A, R> = SerializablePluginMethodBinding(function, serializer<A>(), serializer<R>())
