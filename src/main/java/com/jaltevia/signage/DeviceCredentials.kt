package com.jaltevia.signage

/** The DI graph, the workers and HttpClientProvider name the credentials store by this name. */
typealias DeviceCredentials = CredentialsRepository

