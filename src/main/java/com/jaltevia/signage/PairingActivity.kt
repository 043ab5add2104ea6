package com.jaltevia.signage

import androidx.appcompat.app.AppCompatActivity

/**
 * Minimal form of the pairing screen (issue 12 completes it): the credentials store that
 * pairDevice writes into.
 */
open class PairingActivity : AppCompatActivity() {
    lateinit var credentials: DeviceCredentials
}
