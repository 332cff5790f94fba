package com.ralrovio.environment

enum class OS {
    WINDOWS,
    DARWIN,
}

enum class OsVersion {
    CATALINA,
    MONTEREY,
    SEQUOIA,
}

/**
 * The desktop the app runs on, read from the JVM: every OS that isn't Windows goes the macOS way.
 */
object Environment {
    /**
     * This is read once, when Environment is first used; setting os.name afterwards changes
     * neither value.
     */
    val os: OS = if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) OS.WINDOWS else OS.DARWIN

    /**
     * The macOS release, or null for any other version or OS.
     */
    val osVersion: OsVersion? = System.getProperty("os.version").let { version ->
        when {
            os != OS.DARWIN -> null
            // Catalina reports 10.15.x. Later releases match by major number alone, so others such
            // as 11, 13 or 14 give null.
            version.startsWith("10.15") -> OsVersion.CATALINA
            version.substringBefore(".") == "12" -> OsVersion.MONTEREY
            version.substringBefore(".") == "15" -> OsVersion.SEQUOIA
            else -> null
        }
    }
}
