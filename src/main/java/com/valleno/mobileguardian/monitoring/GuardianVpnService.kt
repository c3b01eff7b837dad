/*
 * onStartCommand and the main thread manage the Capture: start claims the shared monitor, creates
 * it, registers its network callback and starts a worker thread, while stop only records a reason
 * and closes the tunnel. The worker runs the read loop in capture(), and the forwarder's reply
 * callback writes answers back into the tunnel. Both update Capture's state under its lock. That
 * state is copied to the application through publish() and to the database every SAVE_INTERVAL
 * through save(). When the loop ends, run() releases the claim, shows the reason and, on the main
 * thread, clears capture and stops the service.
 */
package com.valleno.mobileguardian.monitoring

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.valleno.mobileguardian.GuardianApplication
import com.valleno.mobileguardian.R
import com.valleno.mobileguardian.forwarding.PacketForwarder
import com.valleno.mobileguardian.network.DnsMessage
import com.valleno.mobileguardian.network.DomainLists
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.EvidenceRules
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.network.PacketObservation
import com.valleno.mobileguardian.network.PcapReader
import com.valleno.mobileguardian.network.ProtectionChecks
import com.valleno.mobileguardian.network.ProtectionStorage
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date
import kotlin.concurrent.thread

/**
 * Local VPN capture, started with action "start" and ended with action "stop". Each packet read
 * from the tunnel is decoded for metadata; DNS queries the saved block rules match are dropped,
 * every other packet goes to the forwarding component. An undecodable packet or a change of
 * Android's default network ends the capture.
 */
class GuardianVpnService : VpnService() {
    private val guardian get() = application as GuardianApplication
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectivity get() = getSystemService(ConnectivityManager::class.java)
    // Set on the main thread; the worker clears it, through the main thread, when it has ended.
    @Volatile private var capture: Capture? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent?.action == "stop" -> stop("Stopped by request.")
            // A repeated start keeps the running session.
            intent?.action == "start" && capture == null -> start()
        }
        // After a refused start capture stays null and the service ends here; after "stop" capture
        // is still set, and the worker's final main-thread post ends the service instead.
        if (capture == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stop("Stopped: Android withdrew the VPN, for example because another VPN started.")
    }

    override fun onDestroy() {
        stop("Stopped: the capture service ended.")
        super.onDestroy()
    }

    private fun start() {
        // Android expects the notification soon after startForegroundService.
        startForeground(NOTIFICATION_ID, monitoringNotification(NOTIFICATION_ID, getString(R.string.vpn_capture_title), "Recording connection and DNS metadata on this phone. Stop from Start."))
        // Aggregate counters hold the same claim, so the two never run together.
        if (!guardian.claimMonitor(OWNER)) {
            guardian.vpnSnapshot = guardian.vpnSnapshot.copy(
                note = "Not started: another monitoring session is running. Stop aggregate counters first."
            )
            return
        }
        guardian.monitorStopRequested = false
        // A new session may save its history again after an earlier clear.
        guardian.suppressMonitorHistory = false
        val session = Capture(System.currentTimeMillis())
        capture = session
        // The callback runs on the main handler, so its current field is only touched on the main
        // thread.
        connectivity.registerDefaultNetworkCallback(session.networkCallback, mainHandler)
        session.publish()
        thread(name = "guardian-vpn") { session.run() }
    }

    /** Ends a running capture: closing the tunnel wakes the worker blocked in read. */
    private fun stop(reason: String) {
        val session = capture ?: return
        // The first reason wins: a network change followed by onDestroy still reports the network
        // change.
        if (session.stopReason == null) session.stopReason = reason
        // tunnel is null while establish() is still running; capture() checks stopReason right
        // after establishing for that case.
        runCatching { session.tunnel?.close() }
    }

    private inner class Capture(val started: Long) {
        @Volatile var stopReason: String? = null
        @Volatile var tunnel: ParcelFileDescriptor? = null
        /**
         * Guards snapshot, flows, dns, the pending lists and lastSave, which the worker loop and
         * the reply callback both change.
         */
        private val lock = Any()
        private var snapshot = VpnSnapshot(
            started = started, preparing = true, note = "Preparing the local VPN…"
        )
        // Bounded: flows beyond MAX_CONNECTIONS are forwarded but not retained.
        private val flows = LinkedHashMap<String, LiveConnection>()
        /**
         * Rolling window of the last MAX_DNS question texts; recordQuestions drops the oldest
         * entry.
         */
        private val dns = ArrayDeque<String>()
        /**
         * Finding ids already seen in this session, so a repeated match is reported once; at most
         * MAX_FINDINGS ids are kept.
         */
        private val findingIds = HashSet<String>()
        /**
         * newFindings waits for the next publish; unsavedDns and unsavedFindings wait for the next
         * save, and each is emptied by its consumer.
         */
        private val newFindings = mutableListOf<Finding>()
        private val unsavedDns = mutableListOf<PacketObservation>()
        private val unsavedFindings = mutableListOf<Finding>()
        private var lastSave = System.currentTimeMillis()

        /** Follows Android's default network on the main thread: losing it or moving to another ends the capture. */
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = null

            override fun onAvailable(network: Network) {
                // The capture's own tunnel is not a network change.
                if (connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
                // The first non-VPN default network is only recorded; moving to a different one,
                // for example from Wi-Fi to mobile data, ends the capture.
                if (current != null && current != network) stop(NETWORK_CHANGED)
                current = network
            }

            override fun onLost(network: Network) = stop(NETWORK_CHANGED)
        }

        fun run() {
            val reason = try {
                capture()
            } catch (error: Exception) {
                // An exception caused by a requested stop reports that stop's reason rather than a
                // failure.
                stopReason ?: "Stopped: capture failed (${error.message ?: error.javaClass.simpleName}). Direct routing resumed."
            }
            // capture() can return without closing the tunnel, for example on an unsupported
            // packet, so it is closed here in every case.
            runCatching { tunnel?.close() }
            // Saves whatever was gathered since the last periodic save.
            save()
            getSharedPreferences("capture_status", MODE_PRIVATE).edit().putString("last_stop", reason).apply()
            // Released before the stop shows, so counters can start as soon as capture reads stopped.
            guardian.releaseMonitor(OWNER)
            synchronized(guardian.monitorStateLock) {
                // The last counts stay; a clear that reset the snapshot is not undone here.
                guardian.vpnSnapshot = guardian.vpnSnapshot.copy(running = false, preparing = false, note = reason)
            }
            // capture becomes null only after the worker has fully finished, so a start arriving
            // during shutdown is ignored rather than running a second session.
            mainHandler.post {
                connectivity.unregisterNetworkCallback(networkCallback)
                capture = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        /** Returns the reason the capture ended. */
        private fun capture(): String {
            val database = guardian.database
            // A session uses the block rules saved when it starts.
            val policy = ProtectionStorage.decode(database.value("protection_policy"))
            // Rules are reloaded in the loop whenever the application's rule revision moves past
            // this value.
            var revision = guardian.ruleRevision
            var rules = database.reviews.rules()
            // Routes all IPv4 and IPv6 traffic into the tunnel, and makes reads block until a
            // packet arrives; establish() returns null when VPN consent is missing.
            val established = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(ADDRESS_V4, 32)
                .addAddress(ADDRESS_V6, 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setBlocking(true)
                .establish()
                ?: return "Not started: Android did not grant the VPN. Approve VPN consent and retry."
            tunnel = established
            // Catches a stop that arrived while establish() ran, when stop() had no tunnel to
            // close.
            if (stopReason != null || guardian.monitorStopRequested) return stopReason ?: "Stopped by request."
            val input = FileInputStream(established.fileDescriptor)
            val output = FileOutputStream(established.fileDescriptor)
            val forwarder = PacketForwarder { reply -> replied(reply, output) }
            synchronized(lock) {
                snapshot = snapshot.copy(
                    running = true, preparing = false,
                    note = "Capturing. Local DNS block rules are ${if (policy.enabled) "on" else "off"}."
                )
            }
            publish()
            try {
                // The buffer is reused for every read, so each packet is copied to its exact
                // length before it is decoded or forwarded.
                val buffer = ByteArray(MAX_PACKET)
                while (true) {
                    // Closing the tunnel on stop wakes a blocked read; nothing read after a stop is
                    // handled.
                    val length = try { input.read(buffer) } catch (error: IOException) {
                        // A read failure after a stop is the closed tunnel and ends the loop like
                        // end of stream; any other IOException ends the capture as a failure.
                        if (stopReason != null) -1 else throw error
                    }
                    stopReason?.let { return it }
                    if (guardian.monitorStopRequested) return "Stopped by request."
                    if (length <= 0) return "Stopped: the tunnel closed. Direct routing resumed."
                    val packet = buffer.copyOf(length)
                    val now = System.currentTimeMillis()
                    val metadata = PcapReader.decodeIp(packet, now)
                        ?: return "Stopped: an unsupported packet arrived (not unfragmented TCP/UDP over IPv4/IPv6). Direct routing resumed."
                    if (guardian.ruleRevision != revision) {
                        revision = guardian.ruleRevision
                        rules = database.reviews.rules()
                    }
                    // A dropped query is never forwarded and opens no flow; it only counts in
                    // blockedDnsQueries and the DNS list.
                    val blocked = ProtectionChecks.blockedDnsQuery(packet, policy)
                    if (!blocked) forwarder.forward(packet)
                    synchronized(lock) {
                        recordQuestions(metadata, blocked, rules, now)
                        if (blocked) snapshot = snapshot.copy(blockedDnsQueries = snapshot.blockedDnsQueries + 1)
                        else recordFlow(metadata, outgoing = true)
                        // Sent bytes come from the forwarder's own count, so packets it forwarded
                        // are counted rather than every packet read.
                        snapshot = snapshot.copy(sent = forwarder.forwardedBytes)
                    }
                    publish()
                    // The interval is only checked when a packet arrives, so an idle tunnel saves
                    // nothing until traffic resumes or the capture ends.
                    if (now - lastSave >= SAVE_INTERVAL) save()
                }
            } finally {
                // Runs on every exit from the loop, including returns and exceptions.
                forwarder.close()
            }
        }

        private fun replied(reply: ByteArray, output: FileOutputStream) {
            // The reply goes back into the tunnel outside the lock; only the counters and flow
            // update below hold it.
            output.write(reply)
            val metadata = PcapReader.decodeIp(reply, System.currentTimeMillis())
            synchronized(lock) {
                snapshot = snapshot.copy(received = snapshot.received + reply.size)
                if (metadata != null) recordFlow(metadata, outgoing = false)
            }
            publish()
        }

        /** Counts visible DNS questions, lists them and turns rule matches into findings. */
        private fun recordQuestions(packet: PacketObservation, blocked: Boolean, rules: List<DomainRule>, now: Long) {
            // Only questions from queries count; questions repeated in responses are ignored.
            val asked = packet.dns.filterNot(DnsMessage::response).flatMap(DnsMessage::questions)
            if (asked.isEmpty()) return
            snapshot = snapshot.copy(dnsQuestions = snapshot.dnsQuestions + asked.size)
            dns.addLast("Local VPN DNS · ${Date(packet.time)}\n${packet.source} → ${packet.destination}:${packet.port} ${packet.protocol}" +
                "\nQuestions: ${asked.joinToString { "${it.name} (type ${it.type})" }}" +
                if (blocked) "\nDropped by your local DNS block rules." else "")
            while (dns.size > MAX_DNS) dns.removeFirst()
            // At most MAX_DNS * 10 (1,000) packets wait for one save; further DNS packets in that
            // window stay in the live list but are not saved.
            if (unsavedDns.size < MAX_DNS * 10) unsavedDns += packet
            asked.forEach { question ->
                val rule = DomainLists.match(question.name, rules) ?: return@forEach
                val finding = EvidenceRules.domain(question.name, rule, packet.time, now, scope = "live_dns") ?: return@forEach
                // The size check comes first, so once MAX_FINDINGS ids are held new matches are
                // ignored without being added.
                if (findingIds.size < MAX_FINDINGS && findingIds.add(finding.id)) {
                    newFindings += finding
                    unsavedFindings += finding
                }
            }
        }

        /** Adds the packet to its flow; replies are matched with the flow they answer. */
        private fun recordFlow(packet: PacketObservation, outgoing: Boolean) {
            val local = if (outgoing) packet.source else packet.destination
            val localPort = if (outgoing) packet.sourcePort else packet.port
            val remote = if (outgoing) packet.destination else packet.source
            val remotePort = if (outgoing) packet.port else packet.sourcePort
            val key = "${packet.protocol} $local:$localPort $remote:$remotePort"
            val known = flows[key]
            // Only an outgoing packet opens a flow; a reply with no known flow, or a new flow once
            // 500 are held, just increases droppedMetadata.
            if (known == null && (!outgoing || flows.size >= MAX_CONNECTIONS)) {
                snapshot = snapshot.copy(droppedMetadata = snapshot.droppedMetadata + 1)
                return
            }
            // The id starts with the session start time, so the same addresses and ports in a
            // later session give a different connection id.
            val current = known ?: LiveConnection(
                "$started $key", packet.time, packet.time, local, localPort, remote, remotePort,
                packet.protocol, owner(packet.protocol, local, localPort, remote, remotePort), 0, 0, 0
            )
            // Replacing the value of an existing key keeps the LinkedHashMap's insertion order, so
            // flows stay listed in the order they opened.
            flows[key] = current.copy(
                last = packet.time,
                sent = current.sent + if (outgoing) packet.bytes else 0,
                received = current.received + if (outgoing) 0 else packet.bytes,
                packets = current.packets + 1
            )
            snapshot = snapshot.copy(connections = flows.size)
        }

        /** Android reports the app owning a connection to the VPN app from API 29. */
        private fun owner(protocol: String, local: String, localPort: Int, remote: String, remotePort: Int): String {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "App not reported before Android 10"
            return runCatching {
                // 6 and 17 are the IP protocol numbers of TCP and UDP; any failure of the lookup
                // or the name resolution gives the unknown text.
                val uid = getSystemService(ConnectivityManager::class.java).getConnectionOwnerUid(
                    if (protocol == "TCP") 6 else 17,
                    InetSocketAddress(InetAddress.getByName(local), localPort),
                    InetSocketAddress(InetAddress.getByName(remote), remotePort)
                )
                packageManager.getNameForUid(uid)
            }.getOrNull()?.let { "Android-reported app: $it" } ?: "App unknown (Android did not report an owner)"
        }

        /**
         * Takes lock before monitorStateLock; run() takes monitorStateLock alone, so the two locks
         * are always taken in this order.
         */
        fun publish() {
            synchronized(lock) {
                synchronized(guardian.monitorStateLock) {
                    // After a stop or clear request nothing more is shown.
                    if (guardian.monitorStopRequested) return
                    guardian.vpnSnapshot = snapshot
                    guardian.liveConnections = flows.values.toList()
                    guardian.liveDns = dns.toList()
                    if (newFindings.isNotEmpty()) {
                        val ids = newFindings.map { it.id }.toSet()
                        guardian.ephemeralFindings =
                            (guardian.ephemeralFindings.filterNot { it.id in ids } + newFindings).takeLast(MAX_FINDINGS)
                        newFindings.clear()
                    }
                }
            }
        }

        /** Saves the metadata gathered since the last save, unless a clear suppressed history. */
        private fun save() {
            val connections: List<LiveConnection>
            val packets: List<PacketObservation>
            val findings: List<Finding>
            // The pending lists are copied and emptied under the lock, then written on app.io, so
            // the worker never waits on the database.
            synchronized(lock) {
                lastSave = System.currentTimeMillis()
                // Every save passes the full current flow list, not only the flows that changed.
                connections = flows.values.toList()
                packets = unsavedDns.toList()
                findings = unsavedFindings.toList()
                unsavedDns.clear()
                unsavedFindings.clear()
            }
            guardian.io.execute {
                // Checked when the write runs, so a clear requested after the copy was taken still
                // prevents this write.
                if (guardian.suppressMonitorHistory) return@execute
                runCatching {
                    // Each save skips the write itself when history is off.
                    val database = guardian.database
                    val now = System.currentTimeMillis()
                    database.reviews.saveLiveConnections(connections, now)
                    database.reviews.saveLiveDns(packets, now)
                    database.reviews.saveFindings(findings)
                    LocalAlerts.deliver(applicationContext, database)
                }
            }
        }
    }

    private companion object {
        const val OWNER = "vpn"
        const val NETWORK_CHANGED = "Stopped: the network changed. Direct routing resumed."
        const val NOTIFICATION_ID = 4103
        const val ADDRESS_V4 = "10.111.0.1"
        const val ADDRESS_V6 = "fd00:6d67::1"
        const val MAX_PACKET = 65_535
        const val MAX_CONNECTIONS = 500
        const val MAX_DNS = 100
        const val MAX_FINDINGS = 1_000
        const val SAVE_INTERVAL = 10_000L
    }
}
