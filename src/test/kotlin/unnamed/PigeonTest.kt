/*
 * Checks that the view and client-certificate channels set up by CommonUtils carry encoded calls
 * to Android objects held in the registrar. Each test stores objects in registrar.instances under
 * Long ids, registers handlers on the in-process MessengerEndpoint and sends argument lists whose
 * first element is the target's id. Replies come back as lists: a one-element list holding the
 * result on success, and a list whose first element is the exception's class name on failure.
 * Registering with a null api removes the handlers, and a send then gets null.
 */
package unnamed

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import android.webkit.ClientCertRequest
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PigeonTest {
    private val registrar = PigeonRegistrar()
    private val messenger = MessengerEndpoint()

    /**
     * Returns whatever reached the reply callback before send returned; "no reply" stays only if
     * the callback was not called by then, so a real null reply can be told apart from none.
     */
    private fun send(channel: String, vararg message: Any?): Any? {
        var answer: Any? = "no reply"
        // The prefix must match the channel names under which CommonUtils registers its handlers.
        val name = "dev.flutter.pigeon.webview_flutter_android.$channel"
        PigeonChannel(messenger, name, StandardCodec()).send(message.toList()) { answer = it }
        return answer
    }

    @Test
    fun viewChannelsReachTheView() {
        val view = View(RuntimeEnvironment.getApplication())
        // Id 1 is the first element of every View message, so the handlers look up this view.
        registrar.instances[1L] = view
        CommonUtils.setUpViewChannels(messenger, PigeonApi(registrar))

        // A call with no result is answered with a one-element list holding null.
        assertEquals(listOf(null), send("View.scrollTo", 1L, 10L, 20L))
        send("View.scrollBy", 1L, 5L, 5L)
        // scrollTo(10, 20) followed by scrollBy(5, 5) gives 15 and 25, returned as an inner [x, y]
        // list.
        assertEquals(listOf(listOf(15L, 25L)), send("View.getScrollPosition", 1L))
        send("View.setVerticalScrollBarEnabled", 1L, true)
        send("View.setHorizontalScrollBarEnabled", 1L, false)
        // The Int constant is widened because integer arguments are sent as Long.
        send("View.setOverScrollMode", 1L, View.OVER_SCROLL_NEVER.toLong())
        assertTrue(view.isVerticalScrollBarEnabled)
        assertFalse(view.isHorizontalScrollBarEnabled)
        assertEquals(View.OVER_SCROLL_NEVER, view.overScrollMode)

        // Only the status-bar type mask is passed, so only those insets should be zeroed.
        send("View.setInsetListenerToSetInsetsToZero", 1L, listOf(WindowInsets.Type.statusBars().toLong()))
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build()
        // Dispatch runs the installed listener: the 50-pixel top status-bar inset becomes none,
        // while the 30-pixel bottom navigation-bar inset passes through.
        val applied = view.dispatchApplyWindowInsets(insets)
        assertEquals(Insets.NONE, applied.getInsets(WindowInsets.Type.statusBars()))
        assertEquals(Insets.of(0, 0, 0, 30), applied.getInsets(WindowInsets.Type.navigationBars()))

        // No instance is stored under id 99, so the lookup fails and an error list is returned.
        val error = send("View.scrollTo", 99L, 1L, 1L) as List<*>
        assertEquals(listOf("NoSuchElementException", null), listOf(error[0], error[2]))

        // With a null api the handlers are removed, so the reply is null and the view keeps
        // scrollX 15 instead of going to 0.
        CommonUtils.setUpViewChannels(messenger, null)
        assertNull(send("View.scrollTo", 1L, 0L, 0L))
        assertEquals(15, view.scrollX)
    }

    /**
     * Records each call in order. proceed stores the chain as a List because lists compare by
     * their elements, while arrays compare by identity.
     */
    private class RecordingRequest : ClientCertRequest() {
        val calls = ArrayList<Any>()
        override fun getKeyTypes(): Array<String>? = null
        override fun getPrincipals(): Array<Principal>? = null
        override fun getHost() = "example.com"
        override fun getPort() = 443
        override fun proceed(privateKey: PrivateKey, chain: Array<X509Certificate>) {
            calls.add(listOf(privateKey, chain.toList()))
        }
        override fun ignore() { calls.add("ignore") }
        override fun cancel() { calls.add("cancel") }
    }

    @Test
    fun clientCertChannelsReachTheRequest() {
        val request = RecordingRequest()
        val key = KeyPairGenerator.getInstance("EC").generateKeyPair().private
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(Base64.getDecoder().decode(CERTIFICATE).inputStream())
        // Ids 2 and 3 let the proceed message refer to the key and the certificate. The chain is
        // sent as a list of ids.
        registrar.instances.putAll(mapOf(1L to request, 2L to key, 3L to certificate))
        CommonUtils.setUpClientCertChannels(messenger, PigeonApi(registrar))

        assertEquals(listOf(null), send("ClientCertRequest.cancel", 1L))
        send("ClientCertRequest.ignore", 1L)
        send("ClientCertRequest.proceed", 1L, 2L, listOf(3L))
        // The recorded order must match the send order, and proceed must receive the same key and
        // certificate objects that were stored.
        assertEquals(listOf("cancel", "ignore", listOf(key, listOf(certificate))), request.calls)
    }

    private companion object {
        /**
         * Base64 text of a certificate, which CertificateFactory parses after decoding. Only its
         * identity in the proceed call is compared.
         */
        const val CERTIFICATE = "MIIBbzCCARWgAwIBAgIUX/W1X6cH0W8bN+B3oqO/JThKRYQwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAgFw0yNjEyMTYxNjI1MzVaGA8yMTI2MTEyMjE2MjUzNVowDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABAk3/I7+kJbpb2Albf0TBHfz7sR92lnXiNaVdhq7LKTQ8kMm4NxZoXPkFHG3Otv1ScpF3ndkzXS7jgCnZC37yMCjUzBRMB0GA1UdDgQWBBTCHj+8tgfzjCucsw8/tbDupB6L5DAfBgNVHSMEGDAWgBTCHj+8tgfzjCucsw8/tbDupB6L5DAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDa44PotEQTfM6rsndy9ClMZto4GRJ3i5NK9LGKbAzHuwIgX1DAEWuQp8RkRoAQ3CswKpiyKkBlCo2ROYnMOFgidOc="
    }
}
