package com.jaltevia.signage

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The pairing screen (first launch and after an unpair): a code field, a status line and a pair
 * button. The code is activated with the backend (pairDevice), which stores the credentials and
 * opens MainActivity. A device already paired goes straight to MainActivity.
 */
class PairingActivity : HiltPairingActivityBase() {
    lateinit var credentials: DeviceCredentials

    lateinit var codeField: EditText
    lateinit var statusView: TextView
    lateinit var pairButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (credentials.isPaired()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_pairing)
        codeField = findViewById<EditText>(R.id.pairing_code)!!
        statusView = findViewById<TextView>(R.id.pairing_status)!!
        pairButton = findViewById<Button>(R.id.pair_button)!!
        pairButton.setOnClickListener { pair() }
    }

    fun pair() {
        val code = codeField.text.toString().trim()
        if (code.isEmpty()) {
            statusView.text = getString(R.string.pairing_code_empty)
            return
        }
        pairButton.isEnabled = false
        statusView.text = getString(R.string.pairing_in_progress)
        lifecycleScope.launch { pairDevice(code, this@PairingActivity, statusView, pairButton) }
    }
}
