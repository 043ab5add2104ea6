package com.jaltevia.signage

/**
 * The pairing screen (first launch and after an unpair). Its code-entry UI comes with the start
 * issue; here the type the boot receiver and unpair flow open, and the credentials store that
 * pairDevice writes into.
 */
class PairingActivity : HiltPairingActivityBase() {
    lateinit var credentials: DeviceCredentials
}
