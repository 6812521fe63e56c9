// Types behind parseProxyConfig and buildLatencyProxyConfig.
package unnamed

data class ProxyProfile(val protocol: String, val outboundTag: String?, val socksPort: Int)

object LatencyProtocols {
    // Outbound protocols that reach a remote proxy; local ones such as freedom or blackhole
    // have no latency to measure.
    private val supported = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http")

    @JvmStatic
    fun isSupported(protocol: String): Boolean = protocol in supported
}

object LatencyTags {
    // The candidate after a tag: demo-latency, demo-latency-1, demo-latency-2, ...
    @JvmStatic
    fun next(tag: String): String {
        val number = tag.substringAfterLast('-', "").toIntOrNull()
        return if (number == null) "$tag-1" else tag.substringBeforeLast('-') + "-" + (number + 1)
    }
}

object HostRules {
    // One DNS label: 1 to 63 letters, digits or hyphens, with no hyphen at either end.
    @JvmField
    val labelRegex = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
}
