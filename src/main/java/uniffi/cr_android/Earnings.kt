package uniffi.cr_android

/**
 * The earnings readout. Nothing here reads a field of it, so it carries none.
 */
class Earnings {
    companion object
}
