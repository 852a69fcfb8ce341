package com.obnerex.community.interfaces

/**
 * An object the page reaches through a JavaScript bridge, added to the WebView under [jsName].
 */
interface JsInterface {
    val jsName: String
}
