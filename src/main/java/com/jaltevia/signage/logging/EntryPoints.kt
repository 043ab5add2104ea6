package com.jaltevia.signage.logging

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import logging.LogUploader

/** Entry points for code that WorkManager, not Hilt, creates. */
class EntryPoints {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface LogUploaderEntryPoint {
        fun logUploader(): LogUploader
    }
}
