package com.callerix.ulnvault.ui.screens

/**
 * The two directions of a backup; visible only within this file.
 */
private enum class BackupMode { EXPORT, IMPORT }
