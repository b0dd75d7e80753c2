/*
 * Hosts the Compose UI: on creation it turns on edge-to-edge drawing with a transparent,
 * dark-style status bar, then sets AppRoot as its content.
 */
package app.zenbelor

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContent { AppRoot() }
    }
}
