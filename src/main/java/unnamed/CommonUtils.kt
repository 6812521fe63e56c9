/*
 * Gathers static helpers for an Android app that hosts Flutter and a WebView; the helpers share
 * little state. View and display helpers read display listeners by reflection, send the activity's
 * display size to the Flutter engine and register Pigeon message channels. Color helpers convert
 * between L*, sRGB and XYZ and load ColorStateLists through a lock-guarded cache. For DNS,
 * queryPhysicalDns first runs isAllowedDnsQuery against a host allowlist, then resolves through a
 * chosen Network: with DnsResolver on API 29+, or with a hand-built reply on older versions. Proxy
 * helpers validate a JSON proxy description and add a latency-measurement route to a config;
 * coroutine helpers consume channels, cache intercepted continuations and resume them.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.pow
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject

abstract class CommonUtils {

    abstract fun build(): Any?

    abstract fun child(name: String, option: ChildOption): CommonUtils

    companion object {
        @JvmField
        var sharedHolder: Triple<Any?, Any?, Any?>? = null

        @JvmField
        val whitePoint = floatArrayOf(95.047f, 100.0f, 108.883f)

        @JvmField
        val srgbToXyz = arrayOf(
            floatArrayOf(0.41233894f, 0.35762063f, 0.18051042f),
            floatArrayOf(0.2126f, 0.7152f, 0.0722f),
            floatArrayOf(0.01932141f, 0.11916382f, 0.9503448f)
        )

        @JvmField
        val undefinedState = EnumState("UNDEFINED", 3)

        @JvmField
        val operation2 = ModeOperation(2)

        @JvmField
        val operation0 = ModeOperation(0)

        @JvmField
        val operation1 = ModeOperation(1)

        @JvmField
        val listViewMatcher = ClassNameMatcher("android.widget.ListView")

        @JvmField
        val radioGroupMatcher = ClassNameMatcher("android.widget.RadioGroup")

        @JvmField
        val menuItemMatcher = ClassNameMatcher("android.view.MenuItem")

        @JvmStatic
        fun extractDisplayListeners(displayManager: DisplayManager): ArrayList<DisplayManager.DisplayListener> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return ArrayList()
            return try {
                val globalField = DisplayManager::class.java.getDeclaredField("mGlobal")
                globalField.isAccessible = true
                val global = globalField[displayManager]
                val listField = global!!.javaClass.getDeclaredField("mDisplayListeners")
                listField.isAccessible = true
                val listeners = listField[global] as ArrayList<*>
                val result = ArrayList<DisplayManager.DisplayListener>()
                var delegateField: Field? = null
                for (item in listeners) {
                    // The mListener field is looked up once, from the first entry's class, and
                    // then reused for every later entry.
                    if (delegateField == null) {
                        delegateField = item!!.javaClass.getField("mListener")
                        delegateField.isAccessible = true
                    }
                    result.add(delegateField!![item] as DisplayManager.DisplayListener)
                }
                result
            } catch (e: NoSuchFieldException) {
                Log.w("DisplayListenerProxy", "Could not extract WebView's display listeners. $e")
                ArrayList()
            } catch (e: IllegalAccessException) {
                Log.w("DisplayListenerProxy", "Could not extract WebView's display listeners. $e")
                ArrayList()
            }
        }

        @JvmStatic
        fun updateDisplayMetrics(context: Context, engine: FlutterEngineHolder) {
            val activity = findActivity(context) ?: return

            val sdk = Build.VERSION.SDK_INT
            // API 30+ uses the maximum window metrics. Older versions use the default display's
            // real size, which includes system decorations, as a rect anchored at 0,0.
            val bounds: Rect = if (sdk >= Build.VERSION_CODES.R) {
                activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            } else {
                val display = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                val point = Point()
                display.getRealSize(point)
                Rect(0, 0, point.x, point.y)
            }
            // The insets belong to the window metrics but are not needed for the display size.
            if (sdk >= Build.VERSION_CODES.R) {
                InsetsApi30.currentInsets(activity)
            } else {
                (if (sdk >= Build.VERSION_CODES.Q) InsetsBuilder29() else InsetsBuilderLegacy()).build()
            }
            val left = bounds.left
            val top = bounds.top
            val right = bounds.right
            val bottom = bounds.bottom
            // Inverted bounds are rejected before width and height are taken. Each return stops
            // the update in case raise comes back without throwing.
            if (left > right) {
                ArgumentErrors.raise("Left must be less than or equal to right, left: ", left, ", right: ", right)
                return
            }
            if (top > bottom) {
                ArgumentErrors.raise("top must be less than or equal to bottom, top: ", top, ", bottom: ", bottom)
                return
            }
            // Example: bounds 0,0,1080,2400 give a width of 1080 and a height of 2400, sent as
            // floats. Every call passes 0 as the first argument.
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            val density = context.resources.displayMetrics.density
            engine.flutterJni.updateDisplayMetrics(0, width, height, density)
        }

        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            // Follows baseContext through nested ContextWrappers until an Activity appears. The
            // result is null when the chain ends in a context that is neither a wrapper nor an
            // Activity.
            return when (context) {
                null -> null
                is Activity -> context
                is ContextWrapper -> findActivity(context.baseContext)
                else -> null
            }
        }

        @JvmStatic
        fun lstarToArgb(lstar: Float): Int {
            if (lstar < 1.0f) return Color.BLACK
            if (lstar > 99.0f) return Color.WHITE
            val fy = (lstar + 16.0f) / 116.0f
            val yNormalized = if (lstar > 8.0f) fy * fy * fy else lstar / 903.2963f
            val cube = fy * fy * fy
            // Y picks its branch by comparing lstar with 8, while X and Z compare the cube with
            // 0.008856. Both tests split at the same point, since (24/116)^3 ≈ 0.008856.
            val cubeAboveEpsilon = cube > 0.008856452f
            val xNormalized = if (cubeAboveEpsilon) cube else (fy * 116.0f - 16.0f) / 903.2963f
            val zNormalized = if (cubeAboveEpsilon) cube else (fy * 116.0f - 16.0f) / 903.2963f
            val x = xNormalized * whitePoint[0]
            val y = yNormalized * whitePoint[1]
            val z = zNormalized * whitePoint[2]
            return ColorSpaceMath.argbFromXyz(x, y, z)
        }

        @JvmStatic
        fun getColorStateList(context: Context, id: Int): ColorStateList? {
            val resources = context.resources
            val theme = context.theme
            val key = ColorCacheKey(resources, theme)
            val cached: ColorStateList? = synchronized(ColorCache.lock) {
                val entries = ColorCache.entries[key]
                if (entries != null && entries.size() > 0) {
                    val entry = entries.get(id)
                    if (entry != null) {
                        if (entry.configuration == resources.configuration &&
                            (theme == null && entry.themeHash == 0 || theme != null && entry.themeHash == theme.hashCode())
                        ) {
                            return@synchronized entry.value
                        }
                        entries.remove(id)
                    }
                }
                null
            }
            if (cached != null) {
                return cached
            }
            // The TypedValue lives in a shared holder and is created on first use, so repeated
            // lookups reuse one object.
            val typedValueHolder = ColorCache.typedValue
            var typedValue = typedValueHolder.get()
            if (typedValue == null) {
                typedValue = TypedValue()
                typedValueHolder.set(typedValue)
            }
            // Because resolveRefs is true, references are followed and the type checked below
            // belongs to the final value.
            resources.getValue(id, typedValue, true)
            var list: ColorStateList? = null
            val type = typedValue.type
            // Plain color values are left to the framework; only XML resources are inflated here.
            if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
                val xml = resources.getXml(id)
                try {
                    // An inflation failure is logged and leaves list null. The lookup then goes to
                    // ColorResourcesApi, just as a plain color does.
                    list = ColorStateListInflater.inflate(resources, xml, theme)
                } catch (e: Exception) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e)
                }
            }
            // Only lists inflated here are cached; a framework result is returned without being
            // stored. Each entry records this lookup's configuration and theme for the freshness
            // check above.
            if (list != null) {
                synchronized(ColorCache.lock) {
                    var entries = ColorCache.entries[key]
                    if (entries == null) {
                        entries = SparseArray()
                        ColorCache.entries[key] = entries
                    }
                    entries.append(id, ColorCacheEntry(list, key.resources.configuration, theme))
                }
            } else {
                list = ColorResourcesApi.getColorStateList(resources, id, theme)
            }
            return list
        }

        @JvmField
        val lmsToRgb = arrayOf(
            floatArrayOf(1.8620678f, -1.0112547f, 0.14918678f),
            floatArrayOf(0.38752654f, 0.62144744f, -0.00897398f),
            floatArrayOf(-0.0158415f, -0.03412294f, 1.0499644f)
        )

        @JvmStatic
        fun buildLatencyProxyConfig(
            configMap: JSONObject,
            profile: ProxyProfile,
            credentials: Pair<String, String>,
        ): Pair<String, String> {
            if (!LatencyProtocols.isSupported(profile.protocol)) {
                return credentials
            } else {
                // When no outbound tag is given, the outbound tagged proxy is used. singleOrNull
                // yields null for zero matches and for several, and both cases return before
                // configMap is touched.
                val outboundTag = profile.outboundTag ?: "proxy"
                val outbounds = configMap.getJSONArray("outbounds")
                val proxies = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
                val sourceProxy = proxies.singleOrNull { it.optString("tag") == outboundTag }
                    ?: return credentials
                // First generated tag that no outbound uses yet.
                val latencyName = generateSequence("demo-latency", LatencyTags::next).first { candidate ->
                    proxies.none { it.optString("tag") == candidate }
                }
                // Round-tripping through a string makes a deep copy, so retagging the copy leaves
                // the source outbound unchanged.
                val latencyProxy = JSONObject(sourceProxy.toString()).put("tag", latencyName)
                // The latency user gets an rtt- prefix and keeps the same password. For example,
                // u1/p1 becomes rtt-u1/p1.
                val latencyUsername = "rtt-" + credentials.first
                val latencyCredentials = Pair(latencyUsername, credentials.second)
                val socksPort = profile.socksPort
                val inbounds = configMap.getJSONArray("inbounds")
                // single throws unless exactly one SOCKS inbound listens on socksPort, and require
                // throws unless that inbound uses password auth. Both checks run before the first
                // write to configMap, so a failure leaves the config as it was.
                val socks = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
                    .single { it.optString("protocol") == "socks" && it.optInt("port") == socksPort }
                val socksSettings = socks.getJSONObject("settings")
                val authMethod = socksSettings.getString("auth")
                require(authMethod == "password")

                val latencyUser = JSONObject().put("user", latencyUsername)
                    .put("pass", latencyCredentials.second)
                // The new account lets the SOCKS inbound accept the latency user. The copied
                // outbound is appended after all existing outbounds.
                socksSettings.getJSONArray("accounts").put(latencyUser)
                outbounds.put(latencyProxy)

                val routing = configMap.getJSONObject("routing")
                val rules = routing.getJSONArray("rules")
                val augmentedRules = JSONArray()
                val latencyUsers = JSONArray(listOf(latencyUsername))
                // A rule that targets the source outbound and has no user condition gets a copy
                // placed just before it. The copy is limited to the latency user and points at the
                // latency outbound, so that user's traffic meets it first. Example: [A→proxy,
                // B→direct] becomes [A', A, B].
                for (ruleIndex in 0 until rules.length()) {
                    val rule = rules.getJSONObject(ruleIndex)
                    if (rule.optString("outboundTag") == outboundTag && !rule.has("user")) {
                        val newRule = JSONObject(rule.toString())
                            .put("user", latencyUsers).put("outboundTag", latencyName)
                        augmentedRules.put(newRule)
                    }
                    augmentedRules.put(rule)
                }
                // Traffic matching no rule goes to the first outbound, so the latency user needs its own rule then.
                if (proxies.first() === sourceProxy) {
                    val latencyRoutingRule = JSONObject()
                        .put("type", "field").put("user", latencyUsers)
                        .put("outboundTag", latencyName)
                    augmentedRules.put(latencyRoutingRule)
                }
                routing.put("rules", augmentedRules)

                // Connections made on socksPort with these rtt- credentials are routed to the
                // latency outbound by the rules above.
                return latencyCredentials
            }
        }

        @JvmStatic
        fun setUpViewChannels(binaryMessenger: MessengerEndpoint, api: PigeonApi?) {
            val codec = api?.pigeonRegistrar?.codec() ?: StandardCodec()
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.scrollTo"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 0))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.scrollBy"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 1))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 2))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 3))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 4))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 5))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.View.setInsetListenerToSetInsetsToZero"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ViewMessageHandler(api, 6))
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }

        @JvmStatic
        fun anyViewMatches(view: View?, predicate: ViewPredicate): Boolean {
            if (view == null) return false
            if (predicate.matches(view)) return true
            if (view !is ViewGroup) return false
            for (index in 0 until view.childCount) {
                if (anyViewMatches(view.getChildAt(index), predicate)) {
                    return true
                }
            }
            return false
        }

        @JvmField
        val emptyHolder: Triple<Any?, Any?, Any?> = Triple(null, null, null)

        @JvmField
        val rgbToLms = arrayOf(
            floatArrayOf(0.401288f, 0.650173f, -0.051461f),
            floatArrayOf(-0.250268f, 1.204414f, 0.045854f),
            floatArrayOf(-0.002079f, 0.048952f, 0.953127f)
        )

        @JvmField
        val defaultCapacity = IntHolder(16)

        // Emits every element of the channel; when consuming, the channel is cancelled afterwards.
        @JvmStatic
        suspend fun consumeChannel(collector: FlowCollector<Any?>, channel: ChannelProducer, consume: Boolean) {
            var failure: Throwable? = null
            try {
                val iterator = ChannelElementIterator(channel.delegate)
                while (iterator.hasNext()) {
                    val element = iterator.receiveResult
                    if (element === ChannelSymbols.noReceiveResult) {
                        throw IllegalStateException("`hasNext()` has not been invoked")
                    }
                    iterator.receiveResult = ChannelSymbols.noReceiveResult
                    if (element === ChannelSymbols.closedToken) {
                        throw iterator.owner.closeCause() ?: ClosedReceiveChannelException("Channel was closed")
                    }
                    collector.emit(element)
                }
            } catch (e: Throwable) {
                failure = e
                throw e
            } finally {
                // With consume set, the channel is always cancelled. The cause is null after
                // normal completion and the failure itself if it is already a
                // CancellationException. Otherwise it is a new CancellationException wrapping the
                // failure.
                if (consume) {
                    val cause = failure?.let {
                        it as? CancellationException
                            ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(it) }
                    }
                    channel.cancel(cause)
                }
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            require(radix in 2..36) {
                "radix $radix was not in valid range ${2..36}"
            }
        }

        @JvmStatic
        fun queryPhysicalDns(network: Network, query: ByteArray, allowedHosts: Set<String>?): ByteArray {
            require(isAllowedDnsQuery(query, allowedHosts)) { "Physical DNS is unavailable for this query" }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return fallbackPhysicalDnsQuery(network, query)
            }
            // Either callback releases the latch. onError leaves answer null, which becomes the
            // failed exception below. The latch also makes the callback thread's write to answer
            // visible after await returns.
            val done = CountDownLatch(1)
            val cancellationSignal = CancellationSignal()
            var answer: ByteArray? = null
            try {
                DnsApi29.rawQuery(
                    DnsResolver.getInstance(),
                    network,
                    query,
                    Executor { it.run() },
                    cancellationSignal,
                    object : DnsResolver.Callback<ByteArray> {
                        override fun onAnswer(value: ByteArray, rcode: Int) {
                            answer = value
                            done.countDown()
                        }

                        override fun onError(error: DnsResolver.DnsException) {
                            done.countDown()
                        }
                    }
                )
                // Waits at most 10 seconds. The finally cancels the signal in every case, which
                // stops a query still pending after a timeout.
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw IllegalStateException("Physical DNS timeout")
                }
                return answer ?: throw IllegalStateException("Physical DNS failed")
            } finally {
                cancellationSignal.cancel()
            }
        }

        @JvmStatic
        fun setUpClientCertChannels(binaryMessenger: MessengerEndpoint, api: PigeonApi?) {
            val codec = api?.pigeonRegistrar?.codec() ?: StandardCodec()
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.cancel"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ClientCertRequestHandler(api, 0))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.ignore"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ClientCertRequestHandler(api, 1))
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channelName =
                    "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.proceed"
                val channel = PigeonChannel(binaryMessenger, channelName, codec)
                if (api != null) {
                    channel.setMessageHandler(ClientCertRequestHandler(api, 2))
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }

        @JvmStatic
        fun wrapContext(element: ContextElement, context: ExecutionContext): ExecutionContext =
            ContextOps.plus(element, context)

        // Accepts only a single A/AAAA question (optionally with one OPT record) for an allowed host.
        @JvmStatic
        fun isAllowedDnsQuery(query: ByteArray, allowedHosts: Set<String>?): Boolean {
            if (allowedHosts == null) return true
            if (allowedHosts.isEmpty()) return false
            return runCatching {
                // 17 bytes covers a 12-byte header plus the shortest question: one zero name byte
                // and four bytes of type and class.
                require(query.size in 17..4096)
                // The 0xF800 mask keeps the QR bit and the 4-bit opcode, so zero means a standard
                // query, not a response. The next three checks demand exactly one question and no
                // answer or authority records.
                require((readUnsignedShort(query, 2) and 0xF800) == 0)
                require(readUnsignedShort(query, 4) == 1)
                require(readUnsignedShort(query, 6) == 0)
                require(readUnsignedShort(query, 8) == 0)

                val labels = ArrayList<String>()
                var offset = 12
                while (true) {
                    require(offset < query.size)
                    // Each label is a length byte followed by that many bytes, and a zero length
                    // ends the name. Lengths above 63, including compression pointers such as
                    // 0xC0, fail. Example: a.b is encoded as 1 'a' 1 'b' 0, which is five bytes.
                    val labelLength = query[offset].toInt() and 0xFF
                    offset += 1
                    if (labelLength == 0) break
                    require(labelLength in 1..63)
                    val next = offset + labelLength
                    require(next <= query.size)
                    val label = String(query, offset, labelLength)
                    require(label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' })
                    labels.add(label)
                    offset = next
                }
                // offset now points just past the terminating zero byte of the name
                val questionEnd = offset + 4
                require(questionEnd <= query.size)
                val type = readUnsignedShort(query, offset)
                // The type must be A (1) or AAAA (28), and the class must be IN (1).
                require(type in setOf(1, 28))
                require(readUnsignedShort(query, offset + 2) == 1)
                // The additional-record count decides what may follow. With 0, the question must
                // end the packet; for a.b that is 12 + 5 + 4 = 21 bytes. With 1, exactly 11 bytes
                // of OPT record must follow: root name 0, type 41, two class bytes, four TTL bytes
                // and a zero RDLENGTH at offset 9.
                when (readUnsignedShort(query, 10)) {
                    0 -> require(questionEnd == query.size)
                    1 -> require(
                        questionEnd + 11 == query.size &&
                            query[questionEnd] == 0.toByte() &&
                            readUnsignedShort(query, questionEnd + 1) == 41 &&
                            readUnsignedShort(query, questionEnd + 9) == 0
                    )
                    else -> throw IllegalArgumentException("Unexpected DNS records")
                }
                // Both sides are lowercased, and one trailing dot is stripped from each allowed
                // host, so A.B. in the list matches a query for a.b.
                val hostname = labels.joinToString(".").lowercase()
                require(hostname.length in 1..253)
                allowedHosts.any { allowedHost ->
                    allowedHost.removeSuffix(".").lowercase() == hostname
                }
            }.getOrDefault(false)
        }

        @JvmStatic
        fun readUnsignedShort(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

        // Resolves the question through the network and builds the DNS response by hand.
        private fun fallbackPhysicalDnsQuery(network: Network, query: ByteArray): ByteArray {
            // Only the header length and a question count of 1 are checked. Labels are taken
            // without the character rules of isAllowedDnsQuery.
            require(query.size >= 12 && query[4] == 0.toByte() && query[5] == 1.toByte())
            val labels = ArrayList<String>()
            var offset = 12
            while (true) {
                require(offset < query.size)
                val length = query[offset].toInt() and 0xFF
                // Here offset stays on the zero byte that ends the name, so the type is at offset
                // + 1 and the class at offset + 3.
                if (length == 0) {
                    break
                }
                require(length <= 63 && offset + 1 + length <= query.size)
                labels.add(String(query, offset + 1, length))
                offset += length + 1
            }
            require(offset + 5 <= query.size)
            val queryType = readUnsignedShort(query, offset + 1)
            val queryClass = readUnsignedShort(query, offset + 3)
            // Only class IN with type A or AAAA is resolved. Addresses are kept only when their
            // length fits the type: 4 bytes for A, 16 for AAAA.
            val supported = queryClass == 1 && (queryType == 1 || queryType == 28)
            val responses = if (supported) {
                // getAllByName throws UnknownHostException when resolution fails, and that
                // exception leaves queryPhysicalDns.
                network.getAllByName(labels.joinToString("."))
                    .map { it.address }
                    .filter { it.size == if (queryType == 1) 4 else 16 }
            } else {
                emptyList()
            }
            return ByteArrayOutputStream().also { output ->
                DataOutputStream(output).use { stream ->
                    stream.write(query, 0, 2)
                    // 0x8180 marks a response with recursion desired and available and no error.
                    // 0x8184 sets response code 4 (not implemented) for unsupported questions,
                    // which then carry no answers.
                    stream.writeShort(if (supported) 0x8180 else 0x8184)
                    stream.writeShort(1)
                    stream.writeShort(responses.size)
                    // One int writes zero for both the authority and the additional counts, so an
                    // OPT record in the query is not echoed.
                    stream.writeInt(0)
                    // Copies offset - 7 bytes, from byte 12 up to offset + 5: the name, its zero
                    // byte, the type and the class. Example: for a.b the zero byte is at 16, so 9
                    // bytes are copied.
                    stream.write(query, 12, offset - 7)
                    responses.forEach { address ->
                        stream.writeShort(0xC00C)
                        stream.writeShort(queryType)
                        stream.writeShort(1)
                        stream.writeInt(0)
                        stream.writeShort(address.size)
                        stream.write(address)
                    }
                }
            }.toByteArray()
        }

        @JvmStatic
        fun parseProxyConfig(input: String): JSONObject {
            val json = JSONObject(input)
            val host = json.getString("host")
            val knownKeys = listOf("host", "port", "username", "password", "key")
            require(json.keys().asSequence().all { it in knownKeys })
            // The host may have at most 253 characters, must contain a dot and must have every
            // label match HostRules.labelRegex. Its last label needs a letter, which rejects
            // all-digit dotted forms.
            val validHost = host.length <= 253 && host.contains('.') && host
                .split('.')
                .all(HostRules.labelRegex::matches)
                && host.substringAfterLast('.').any(Character::isLetter)
            if (validHost) {
                // The port is parsed from a string, so a non-numeric value throws
                // NumberFormatException. The accepted range is 1 to 65535.
                val port = json.getString("port").toInt()
                val validPort = port in 1..<65536
                if (validPort) {
                    // The username is 1 to 128 letters, digits, underscores, dots or hyphens. The
                    // password allows the same characters except the dot, at 1 to 256. The key
                    // must be exactly 64 hex digits.
                    val usernameRegex = Pattern.compile("[A-Za-z0-9_.-]{1,128}")
                    val validUsername = usernameRegex.matcher(json.getString("username")).matches()
                    if (validUsername) {
                        val passwordRegex = Pattern.compile("[A-Za-z0-9_-]{1,256}")
                        val validPassword = passwordRegex.matcher(json.getString("password")).matches()
                        if (validPassword) {
                            val keyRegex = Pattern.compile("[0-9a-fA-F]{64}")
                            if (keyRegex.matcher(json.getString("key")).matches()) {
                                return json
                            }
                        }
                    }
                }
            }
            // Every failed check ends here with the same message as require, so the exception does
            // not name the rejected field.
            throw IllegalArgumentException("Failed requirement.")
        }

        @JvmField
        val reusableClaimedState = EnumState("REUSABLE_CLAIMED", 3)

        @JvmStatic
        fun resumeCancellableWith(continuation: Resumable, result: Result<Any?>) {
            if (continuation is DispatchedResumable) {
                val dispatcher = continuation.dispatcher
                val baseContinuation = continuation.delegate
                val failure = result.exceptionOrNull()
                val state: Any? = if (failure == null) result.getOrNull() else FailedState(failure, false)
                val context = baseContinuation.savedContext
                // When the dispatcher needs to dispatch, the state and resume mode 1 are stored
                // and the dispatcher runs the continuation. Nothing is resumed on this stack.
                if (dispatcher.needsDispatch()) {
                    continuation.pendingState = state
                    continuation.resumeMode = 1
                    dispatcher.dispatch(context, continuation)
                    return
                }
                val eventLoop = EventLoops.current()
                // When the use count is at least 2^32, the continuation is queued on the loop's
                // unconfined queue, which is created on first use, rather than resumed here.
                if (eventLoop.useCount >= 0x100000000L) { // >= 2^32
                    continuation.pendingState = state
                    continuation.resumeMode = 1
                    var queue = eventLoop.unconfinedQueue
                    if (queue == null) {
                        queue = ArrayDeque()
                        eventLoop.unconfinedQueue = queue
                    }
                    queue.addLast(continuation)
                } else {
                    // Otherwise this call holds the loop while resuming, then drains queued
                    // unconfined events until none remain. decrementUseCount in the finally
                    // releases the loop even after a throw.
                    eventLoop.incrementUseCount(true)
                    try {
                        val job = context.get(JobHandle.Key) as JobHandle?
                        if (job != null && !job.isActive()) {
                            val cause = job.getCancellationException()
                            continuation.cancelCompletedResult(state, cause)
                            continuation.resumeWith(Result.failure(cause))
                        } else {
                            // Thread context elements are installed for the resume and restored in
                            // the finally. When the update returns a value other than noElements,
                            // the undispatched completion is updated first.
                            val oldValue = ThreadContexts.update(context, continuation.countOrElement)
                            if (oldValue !== ThreadContexts.noElements) {
                                CoroutineHelpers.updateUndispatchedCompletion(baseContinuation, context)
                            }
                            try {
                                baseContinuation.resumeWith(result)
                            } finally {
                                ThreadContexts.restore(context, oldValue)
                            }
                        }
                        while (eventLoop.processUnconfinedEvent()) {
                        }
                    } catch (e: Throwable) {
                        // A throwable from the resume or the drain goes to handleFatalException
                        // rather than out of this method.
                        continuation.handleFatalException(e, null)
                    } finally {
                        eventLoop.decrementUseCount()
                    }
                }
                return
            }
            continuation.resumeWith(result)
        }

        @JvmStatic
        fun returnsType(method: Method, typeSource: TypeSource): Boolean {
            return method.returnType == typeSource.valueType()
        }

        @JvmStatic
        fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upperFirst = Character.toUpperCase(first)
            val upperSecond = Character.toUpperCase(second)
            return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond)
        }

        @JvmStatic
        fun randomToken(random: SecureRandom): String {
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // Returns the cached intercepted continuation, creating it from the context's dispatcher on first use.
        @JvmStatic
        fun intercepted(continuation: Resumable): Resumable {
            val frame = continuation as? ResumableFrame ?: return continuation
            val cached = frame.interceptedCache
            if (cached != null) {
                return cached
            }
            val dispatcher = frame.savedContext.get(TaskDispatcher.Key) as TaskDispatcher?
            val intercepted: Resumable = if (dispatcher != null) {
                DispatchedResumable(dispatcher, frame)
            } else {
                frame
            }
            frame.interceptedCache = intercepted
            return intercepted
        }

        @JvmStatic
        fun isWhitespaceChar(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        fun linearized(rgbComponent: Int): Float {
            val normalized = rgbComponent / 255.0f
            return (if (normalized <= 0.04045f) {
                normalized / 12.92f
            } else {
                ((normalized + 0.055f) / 1.055f).pow(2.4f)
            }) * 100.0f
        }

        @JvmStatic
        fun checkReflection(message: String, block: () -> Boolean): Boolean {
            try {
                val result = block()
                if (!result) {
                    Log.e("ReflectionGuard", message)
                }
                return result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: $message")
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: $message")
            }
            return false
        }

        // Relative luminance (Y) for an L* of 50.
        @JvmStatic
        fun middleGrayY(): Float {
            // (50 + 16) / 116 ≈ 0.5690; cubed that is ≈ 0.1842, and times 100 ≈ 18.42. This equals
            // the Y that lstarToArgb computes for L* 50.
            return ((50.0 + 16.0) / 116.0).pow(3.0).toFloat() * 100.0f
        }
    }
}
