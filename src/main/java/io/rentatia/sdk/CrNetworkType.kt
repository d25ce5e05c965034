package io.rentatia.sdk

/** The best-guess network transport. */
enum class CrNetworkType {
  UNKNOWN,
  WIFI,
  ETHERNET,
  MOBILE,
}
