/*
 * Robolectric shadows that stand in for the system resolver, a host part that can't run under
 * Robolectric: Network.getAllByName resolves through java.net.InetAddress (this machine's
 * resolver: localhost, /etc/hosts), and DnsResolver.rawQuery answers a raw query with a real DNS
 * reply built from Network.getAllByName. Registered in src/test/resources/robolectric.properties.
 */
package unnamed

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Network::class)
class NetworkResolverShadow {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@Implements(DnsResolver::class)
class DnsResolverShadow {
    // Reads the question, resolves it on another thread and answers through the executor: rcode
    // 0 with the A or AAAA records, rcode 3 and no records for an unknown name.
    @Implementation
    fun rawQuery(
        network: Network,
        query: ByteArray,
        flags: Int,
        executor: Executor,
        signal: CancellationSignal?,
        callback: DnsResolver.Callback<in ByteArray>,
    ) {
        Thread {
            val input = ByteBuffer.wrap(query)
            input.position(12)
            val labels = ArrayList<String>()
            while (true) {
                val length = input.get().toInt() and 0xFF
                if (length == 0) break
                val label = ByteArray(length)
                input.get(label)
                labels.add(String(label))
            }
            val questionEnd = input.position() + 4
            val type = input.short.toInt() and 0xFFFF
            val addresses = try {
                network.getAllByName(labels.joinToString(".")).map { it.address }
                    .filter { it.size == if (type == 28) 16 else 4 }
            } catch (e: UnknownHostException) {
                null
            }
            val answers = addresses.orEmpty()
            val reply = ByteBuffer.allocate(questionEnd + answers.sumOf { 12 + it.size })
            reply.putShort(input.getShort(0))
            reply.putShort((if (addresses == null) 0x8183 else 0x8180).toShort())
            reply.putShort(1).putShort(answers.size.toShort()).putInt(0)
            reply.put(query, 12, questionEnd - 12)
            answers.forEach { address ->
                reply.putShort(0xC00C.toShort()).putShort(type.toShort()).putShort(1).putInt(60)
                reply.putShort(address.size.toShort()).put(address)
            }
            if (signal?.isCanceled != true) {
                executor.execute { callback.onAnswer(reply.array(), if (addresses == null) 3 else 0) }
            }
        }.start()
    }
}
