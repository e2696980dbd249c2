package platform

/** Stand-in for the platform library whose instance MainApplication hands to PlatformExtensions; no registry serves it. */
class Platform private constructor() {
    companion object {
        val instance = Platform()
    }
}
