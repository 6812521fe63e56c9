// The View and ClientCertRequest operations that setUpViewChannels and setUpClientCertChannels
// register, done on the real Android objects.
package unnamed

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import android.webkit.ClientCertRequest
import java.security.PrivateKey
import java.security.cert.X509Certificate

// Maps the identifiers that messages carry to the objects they stand for; the caller fills it.
class PigeonRegistrar {
    @JvmField
    val instances = HashMap<Long, Any>()

    fun codec(): StandardCodec = StandardCodec()

    @Suppress("UNCHECKED_CAST")
    fun <T> instance(identifier: Any?): T = instances.getValue((identifier as Number).toLong()) as T
}

class PigeonApi(@JvmField val pigeonRegistrar: PigeonRegistrar) {
    fun scrollTo(view: View, x: Long, y: Long) = view.scrollTo(x.toInt(), y.toInt())

    fun scrollBy(view: View, x: Long, y: Long) = view.scrollBy(x.toInt(), y.toInt())

    fun getScrollPosition(view: View): List<Long> = listOf(view.scrollX.toLong(), view.scrollY.toLong())

    fun setVerticalScrollBarEnabled(view: View, enabled: Boolean) {
        view.isVerticalScrollBarEnabled = enabled
    }

    fun setHorizontalScrollBarEnabled(view: View, enabled: Boolean) {
        view.isHorizontalScrollBarEnabled = enabled
    }

    // mode is a View.OVER_SCROLL_* value.
    fun setOverScrollMode(view: View, mode: Long) {
        view.overScrollMode = mode.toInt()
    }

    // Each entry of insets is a WindowInsets.Type mask whose insets the listener sets to zero.
    fun setInsetListenerToSetInsetsToZero(view: View, insets: List<Long>) {
        view.setOnApplyWindowInsetsListener { _, windowInsets ->
            val builder = WindowInsets.Builder(windowInsets)
            insets.forEach { builder.setInsets(it.toInt(), Insets.NONE) }
            builder.build()
        }
    }

    fun cancel(request: ClientCertRequest) = request.cancel()

    fun ignore(request: ClientCertRequest) = request.ignore()

    fun proceed(request: ClientCertRequest, privateKey: PrivateKey, chain: List<X509Certificate>) =
        request.proceed(privateKey, chain.toTypedArray())
}

// The message is a list: the target's identifier, then the arguments. The reply is [result], or
// [error class name, message, null] when the call throws.
private fun handle(message: Any?, reply: PigeonChannel.Reply, call: (List<*>) -> Any?) {
    val answer = try {
        // Operations without a result reply null.
        listOf(call(message as List<*>).takeUnless { it == Unit })
    } catch (e: Throwable) {
        listOf(e.javaClass.simpleName, e.message, null)
    }
    reply.reply(answer)
}

private fun Any?.toLongValue(): Long = (this as Number).toLong()

// index is the channel's place in setUpViewChannels: 0 scrollTo ... 6 setInsetListenerToSetInsetsToZero.
class ViewMessageHandler(@JvmField val api: PigeonApi, @JvmField val index: Int) : PigeonChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: PigeonChannel.Reply) = handle(message, reply) { args ->
        val view = api.pigeonRegistrar.instance<View>(args[0])
        when (index) {
            0 -> api.scrollTo(view, args[1].toLongValue(), args[2].toLongValue())
            1 -> api.scrollBy(view, args[1].toLongValue(), args[2].toLongValue())
            2 -> api.getScrollPosition(view)
            3 -> api.setVerticalScrollBarEnabled(view, args[1] as Boolean)
            4 -> api.setHorizontalScrollBarEnabled(view, args[1] as Boolean)
            5 -> api.setOverScrollMode(view, args[1].toLongValue())
            6 -> api.setInsetListenerToSetInsetsToZero(view, (args[1] as List<*>).map { it.toLongValue() })
            else -> throw IllegalStateException("Unknown View operation $index")
        }
    }
}

// index is the channel's place in setUpClientCertChannels: 0 cancel, 1 ignore, 2 proceed. proceed
// takes the private key's identifier and a list of the certificates' identifiers.
class ClientCertRequestHandler(@JvmField val api: PigeonApi, @JvmField val index: Int) : PigeonChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: PigeonChannel.Reply) = handle(message, reply) { args ->
        val registrar = api.pigeonRegistrar
        val request = registrar.instance<ClientCertRequest>(args[0])
        when (index) {
            0 -> api.cancel(request)
            1 -> api.ignore(request)
            2 -> api.proceed(request, registrar.instance(args[1]), (args[2] as List<*>).map { registrar.instance(it) })
            else -> throw IllegalStateException("Unknown ClientCertRequest operation $index")
        }
    }
}
