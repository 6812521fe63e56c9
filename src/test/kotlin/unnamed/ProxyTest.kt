/*
 * Checks CommonUtils.parseProxyConfig field by field, randomToken's output format, and
 * buildLatencyProxyConfig, which edits a JSON proxy config in place. The parser tests start from
 * one valid map and change a single field per case, so each failure is caused by that field alone.
 * The latency tests build a small config with a socks inbound, tagged outbounds and three routing
 * rules. They then compare the returned credentials and the serialized JSON before and after the
 * call.
 */
package unnamed

import java.security.SecureRandom
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    /**
     * 64 lowercase hex characters, the same shape randomToken must produce.
     */
    private val key = "0123456789abcdef".repeat(4)
    private val valid = mapOf("host" to "proxy.example.com", "port" to "443", "username" to "u.1", "password" to "p_1", "key" to key)

    /**
     * Map plus lets the right side win on a duplicate key, so each change replaces one field or
     * adds a new one.
     */
    private fun parse(changes: Map<String, String>) = CommonUtils.parseProxyConfig(JSONObject(valid + changes).toString())

    @Test
    fun parseProxyConfigChecksEveryField() {
        assertEquals("proxy.example.com", parse(emptyMap()).getString("host"))
        // Every entry is rejected on its own. The cases are a loopback name, a private IPv4
        // address, a label starting with a hyphen, ports 0 and 65536 just outside 1..65535, a
        // space in the username, a dot in the password (the username allows one), a 63-character
        // key and an unknown field.
        val bad = listOf(
            "host" to "localhost", "host" to "10.0.0.1", "host" to "-a.example.com", "port" to "0", "port" to "65536",
            "username" to "a b", "password" to "p.1", "key" to key.drop(1), "extra" to "1",
        )
        for (change in bad) {
            val error = assertThrows(IllegalArgumentException::class.java) { parse(mapOf(change)) }
            // This is the message Kotlin's require gives when no message is passed.
            assertEquals("Failed requirement.", error.message)
        }
    }

    @Test
    fun randomTokenIsAValidKey() {
        val token = CommonUtils.randomToken(SecureRandom())
        assertTrue(token, token.matches(Regex("[0-9a-f]{64}")))
        // A generated token must also pass the parser's key check and come back unchanged.
        assertEquals(token, parse(mapOf("key" to token)).getString("key"))
    }

    /**
     * The inbound listens on port 1080 with the given auth. The three rules are a domain rule, a
     * user rule and a catch-all, in that order.
     */
    private fun config(vararg outboundTags: String, auth: String = "password") = JSONObject(
        """{"inbounds": [{"protocol": "socks", "port": 1080, "settings": {"auth": "$auth", "accounts": []}}],
            "outbounds": [${outboundTags.joinToString { """{"tag": "$it", "protocol": "vless"}""" }}],
            "routing": {"rules": [{"domain": ["a"], "outboundTag": "proxy"}, {"user": ["x"], "outboundTag": "proxy"},
                {"outboundTag": "direct"}]}}"""
    )

    @Test
    fun buildLatencyProxyConfigAddsALatencyRoute() {
        // With "demo-latency" already taken, the outbound added third is tagged "demo-latency-1".
        val config = config("proxy", "demo-latency")
        // The returned username gets an "rtt-" prefix and the password is kept; the same pair is
        // added to the inbound accounts.
        val result = CommonUtils.buildLatencyProxyConfig(config, ProxyProfile("vless", null, 1080), Pair("u1", "p1"))
        assertEquals(Pair("rtt-u1", "p1"), result)
        assertEquals("demo-latency-1", config.getJSONArray("outbounds").getJSONObject(2).getString("tag"))
        val account = config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("accounts")
        assertEquals("""[{"user":"rtt-u1","pass":"p1"}]""", account.toString())
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        // A copy of the domain rule, sent to the new tag and limited to the latency user, goes
        // first, and a field rule for that user goes last. The user and catch-all rules are not
        // copied.
        val expected = """[{"domain":["a"],"outboundTag":"demo-latency-1","user":["rtt-u1"]},{"domain":["a"],"outboundTag":"proxy"},""" +
            """{"user":["x"],"outboundTag":"proxy"},{"outboundTag":"direct"},""" +
            """{"type":"field","user":["rtt-u1"],"outboundTag":"demo-latency-1"}]"""
        assertEquals(expected, rules.toString())
    }

    @Test
    fun buildLatencyProxyConfigLeavesOtherCasesAlone() {
        val secondSource = config("direct", "proxy")
        CommonUtils.buildLatencyProxyConfig(secondSource, ProxyProfile("trojan", "proxy", 1080), Pair("u", "p"))
        // Three rules become four for this trojan profile with an outbound named in its second
        // field.
        assertEquals(4, secondSource.getJSONObject("routing").getJSONArray("rules").length())

        // A freedom profile, no "proxy" outbound and a duplicated "proxy" tag each return the
        // given credentials and leave the JSON unchanged.
        val untouched = listOf(
            config("proxy") to ProxyProfile("freedom", null, 1080),
            config("a", "b") to ProxyProfile("vless", null, 1080),
            config("proxy", "proxy") to ProxyProfile("vless", null, 1080),
        )
        for ((config, profile) in untouched) {
            val before = config.toString()
            assertEquals(Pair("u", "p"), CommonUtils.buildLatencyProxyConfig(config, profile, Pair("u", "p")))
            assertEquals(before, config.toString())
        }
        // An inbound port (1080) that differs from the profile's port (9999), and a noauth
        // inbound, each throw. The unchanged JSON shows the check runs before any edit.
        for ((config, port) in listOf(config("proxy") to 9999, config("proxy", auth = "noauth") to 1080)) {
            val before = config.toString()
            assertThrows(RuntimeException::class.java) {
                CommonUtils.buildLatencyProxyConfig(config, ProxyProfile("vless", null, port), Pair("u", "p"))
            }
            assertEquals(before, config.toString())
        }
    }
}
