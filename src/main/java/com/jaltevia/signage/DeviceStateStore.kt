package com.jaltevia.signage

/** The DI graph, MqttDeviceClient and the service name the device settings store by this name. */
typealias DeviceStateStore = DeviceSettings

/** The log-collection settings as DeviceSettings.getLogConfig() returns them. */
typealias LogConfig = LogSettings

