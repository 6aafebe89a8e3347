package ui

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of every screen of the app.
 */
open class ActivityHost : AppCompatActivity()
