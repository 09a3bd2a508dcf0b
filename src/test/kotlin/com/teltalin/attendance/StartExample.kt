/*
 * Drives the app through a script: each step from the steps property sets the manufacturer, grants
 * a permission, runs a harness action or goes to app.call, and after each step the service events
 * and the calls sent to Dart are printed.
 */
package com.teltalin.attendance

import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The start: launches MainActivity and runs the steps in -Dsteps, separated by ';', printing each
 * answer. Its name keeps it out of the plain test run; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val app = AppHarness()
        println("MainActivity launched")
        // An unset property, or blank pieces such as the one after a trailing ';', yields no step.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            // Limit 3 keeps the rest whole, so "a b {"on": true}" gives a, b and the JSON text
            // with its spaces.
            val words = step.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "manufacturer" -> ShadowBuild.setManufacturer(step.substringAfter(' ').trim())
                "grant" -> shadowOf(app.application).grantPermissions(words[1])
                "location" -> app.location(words[1].toDouble(), words[2].toDouble())
                "boot" -> app.boot()
                "return" -> println("  returned: ${app.returnFromScreen(words[1].toInt()) ?: "no screen is open"}")
                else -> println("  = ${app.call(words[0], words.getOrElse(1) { "" }, arguments(words.getOrNull(2)))}")
            }
            app.serviceEvents.forEach { println("  service: $it") }
            // Cleared so that each step prints only its own events.
            app.serviceEvents.clear()
            app.takeSentToDart().forEach { println("  to Dart: $it") }
        }
    }

    /** A JSON object arrives as a map; a bare value such as true arrives as itself. */
    private fun arguments(text: String?): Any? {
        val value = text?.let { JSONTokener(it).nextValue() }
        if (value !is JSONObject) return value
        // JSONObject.NULL becomes null; nested objects stay JSONObject, since only the top level
        // is converted.
        return value.keys().asSequence().associateWith { value.opt(it).takeUnless { v -> v == JSONObject.NULL } }
    }
}
