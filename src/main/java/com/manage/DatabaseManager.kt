package com.manage

// pattern matching the content provider authorities
internal const val AUTHORITY = "com\\.zabanshenas\\.en\\.\\w*\\.provider"

/**
 * Kept as a plain integer constant; only its value is declared here.
 */
private const val PROVIDER_VERSION = 6
