/*
 * Lists the screens the app switches between, from the splash to the logs.
 */
package com.rallezo.app.ui

enum class AppScreen {
    Splash,
    Login,
    Home,
    Settings,
    Logs,
}
