package com.pelrizo.happlaylet.common

/**
 * How the bundled SDK set-up runs: [testNetwork] sends it to the test servers.
 */
class SetupOptions(val testNetwork: Boolean)
