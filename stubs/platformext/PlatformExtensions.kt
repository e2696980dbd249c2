package platformext

import platform.Platform

/** Stand-in for the platform extensions that MainApplication switches on; no registry serves them. */
class PlatformExtensions private constructor(val platform: Platform) {
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {
        private val extensions = mutableMapOf<Platform, PlatformExtensions>()

        fun forPlatform(platform: Platform): PlatformExtensions =
            extensions.getOrPut(platform) { PlatformExtensions(platform) }
    }
}
