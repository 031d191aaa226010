/*
 * Carries only a message, which BackupCrypto builds through L or LF.
 */
package com.callerix.ulnvault.data.backup

class BackupFormatException(message: String) : Exception(message)
