package com.jaltevia.signage

/**
 * The pairing screen (first launch and after an unpair). Its code-entry UI and pairing call come
 * with the start issue; here only the type the boot receiver and unpair flow open.
 */
class PairingActivity : HiltPairingActivityBase()
