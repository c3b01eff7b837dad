// Stands in for Android's TUN device on the Robolectric host, where VpnService.Builder cannot
// parse its addresses (no InetAddress.parseNumericAddress) and has no VPN manager to establish
// with. Register it with @Config(shadows = [ShadowVpnServiceBuilder::class]). establish() gives a
// descriptor of one end of a connected loopback UDP pair, so each read is one packet as on a
// tunnel; send() writes a packet from the other end.
package com.valleno.mobileguardian.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import sun.misc.Unsafe

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val loopback = InetAddress.getLoopbackAddress()
        val app = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val host = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        app.connect(host.localAddress)
        host.connect(app.localAddress)
        return Tunnel(app, host).also { tunnel = it }
    }

    class Tunnel(private val app: DatagramChannel, private val host: DatagramChannel) :
        ParcelFileDescriptor(null as ParcelFileDescriptor?) {
        /** Writes one packet into the tunnel, for the app to read. */
        fun send(packet: ByteArray) {
            host.write(ByteBuffer.wrap(packet))
        }

        // The channel's own descriptor; the JDK keeps it private, so it is read without access checks.
        override fun getFileDescriptor(): FileDescriptor {
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            return unsafe.getObject(app, unsafe.objectFieldOffset(app.javaClass.getDeclaredField("fd"))) as FileDescriptor
        }

        @Synchronized
        override fun close() {
            if (!app.isOpen) return
            // A read blocked on the descriptor does not return when it closes here, as it does on
            // Android, so a one-byte datagram wakes it first.
            host.write(ByteBuffer.allocate(1))
            app.close()
            host.close()
        }
    }

    companion object {
        /** The tunnel most recently established. */
        @Volatile
        var tunnel: Tunnel? = null
    }
}
