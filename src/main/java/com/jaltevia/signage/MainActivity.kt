package com.jaltevia.signage

import androidx.appcompat.app.AppCompatActivity

/** Minimal form of the player screen (issue 12 completes it): what pairing opens on success. */
open class MainActivity : AppCompatActivity()
