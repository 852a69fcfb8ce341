// Stand-in for Nimbus's BindablePlugin, written from this app's calls: a native plugin whose
// methods a NimbusBridge binds to a WebView under pluginName.
package com.salesforce.nimbus

interface BindablePlugin {
    /** The name the page reaches the plugin by. */
    val pluginName: String

    /** The plugin's methods that the page may call. */
    val boundMethods: List<PluginMethodBinding<Any>>
}
