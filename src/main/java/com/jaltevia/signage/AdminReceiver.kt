package com.jaltevia.signage

/** The device-admin receiver that kiosk lock-task and the device-owner commands name. */
class AdminReceiver : Hilt_AdminReceiver()
