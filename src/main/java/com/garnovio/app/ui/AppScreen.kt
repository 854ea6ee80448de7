/*
 * Enumerates the app's UI screens, one constant per screen.
 */
package com.garnovio.app.ui

enum class AppScreen {
    HOME,
    HISTORY,
    SAVED,
    DOCUMENT,
    SETTINGS,
    SUPPORT,
    ABOUT,
    BRIDGE,
    LAB,
    RESULT
}
