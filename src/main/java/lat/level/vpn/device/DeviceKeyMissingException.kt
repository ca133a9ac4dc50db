package lat.level.vpn.device

/** Keystore-ключ устройства для подписи не найден. */
class DeviceKeyMissingException : Exception("Ключ устройства не найден.")
