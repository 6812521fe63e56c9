// Types behind parseProxyConfig, randomToken and buildLatencyProxyConfig.
package unnamed

data class ProxyProfile(val protocol: String, val outboundTag: String?, val socksPort: Int)

object LatencyProtocols {
    // Outbound protocols that reach a remote proxy; local ones such as freedom or blackhole
    // have no latency to measure.
    private val supported = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http")

    @JvmStatic
    fun isSupported(protocol: String): Boolean = protocol in supported
}

// The id picks the transform: 3 turns a Byte into two lowercase hex digits, 5 turns a tag into
// the next candidate (demo-latency, demo-latency-1, demo-latency-2, ...).
class IndexedTransform<T, R>(@JvmField val id: Int) : (T) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: T): R = when (id) {
        3 -> "%02x".format(value as Byte)
        5 -> nextTag(value as String)
        else -> throw IllegalStateException("Unknown transform $id")
    } as R

    private fun nextTag(tag: String): String {
        val number = tag.substringAfterLast('-', "").toIntOrNull()
        return if (number == null) "$tag-1" else tag.substringBeforeLast('-') + "-" + (number + 1)
    }
}

object ByteArrayText {
    @JvmStatic
    fun join(bytes: ByteArray, transform: (Byte) -> CharSequence): String = bytes.joinToString("", transform = transform)
}

object HostRules {
    // One DNS label: 1 to 63 letters, digits or hyphens, with no hyphen at either end.
    @JvmField
    val labelRegex = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
}
