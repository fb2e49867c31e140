package com.raldavel.pos

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's start: Capacitor's bridge activity, carrying the PosPrinter plugin. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before the bridge is built.
        registerPlugin(PosPrinterPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
