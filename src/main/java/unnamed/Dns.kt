// Types behind queryPhysicalDns on API 29+.
package unnamed

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.util.concurrent.Executor

object DnsApi29 {
    // API 29: a raw query through the resolver, bound to the network, with no flags.
    @JvmStatic
    fun rawQuery(
        resolver: DnsResolver,
        network: Network,
        query: ByteArray,
        executor: Executor,
        signal: CancellationSignal,
        callback: DnsResolver.Callback<in ByteArray>,
    ) = resolver.rawQuery(network, query, DnsResolver.FLAG_EMPTY, executor, signal, callback)
}
