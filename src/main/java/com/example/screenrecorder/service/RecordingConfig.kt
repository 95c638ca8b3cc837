package com.example.screenrecorder.service

/**
 * The recorder's settings. customStorageTreeUri is the URI of a folder tree that the user granted;
 * null exports to MediaStore.
 */
data class RecordingConfig(val customStorageTreeUri: String? = null)
