// Stand-in for Nimbus's PluginMethodBinding, written from this app's calls: one plugin method that
// the page calls with JSON arguments and that answers through a callback with JSON.
package com.salesforce.nimbus

abstract class PluginMethodBinding<out F : Any>(val function: F, val name: String) {
    /**
     * Calls the method with [argsJson] (null or blank for no argument); [onResult] gets the JSON of
     * the method's callback result.
     */
    abstract fun invoke(argsJson: String?, onResult: (String) -> Unit)
}
