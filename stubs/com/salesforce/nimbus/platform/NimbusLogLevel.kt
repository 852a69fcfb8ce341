// Stand-in for Nimbus's NimbusLogLevel, written from this app's calls.
package com.salesforce.nimbus.platform

enum class NimbusLogLevel { DEBUG, INFO, WARN, ERROR }
