/*
 * Holds one country's flag, ISO code, Chinese and English names, and dial code.
 */
package com.callerix.ulnvault.ui.components

data class CountryCode(val flag: String, val iso: String, val nameZh: String, val nameEn: String, val dial: String)
