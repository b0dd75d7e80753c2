/*
 * Gives any Context the app-wide container, reached through its application object.
 */
package app.zenbelor

import android.content.Context

val Context.container: AppContainer
    get() = (applicationContext as ZenbeLorApp).container
