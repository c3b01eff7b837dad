/*
 * Unit-tests the rule and parsing layer: the DNS parser, the classic PCAP reader and its IP
 * decoder, the domain list TSV format and suffix matching, and the local blocking policy. It also
 * covers evidence rules, traffic counter accumulation, and the database's settings, retention and
 * finding review behaviour. Inputs are built byte by byte with Wire, which writes big-endian DNS
 * and IP fields and little-endian PCAP headers, so a malformed case can differ from a valid one in
 * a single field. Database tests open GuardianDatabase on the Robolectric application and close it
 * through use.
 */
package com.valleno.mobileguardian

import com.valleno.mobileguardian.core.configuration.RetentionPolicy
import com.valleno.mobileguardian.data.database.GuardianDatabase
import com.valleno.mobileguardian.network.CounterAccumulator
import com.valleno.mobileguardian.network.DnsAnswer
import com.valleno.mobileguardian.network.DnsParser
import com.valleno.mobileguardian.network.DnsQuestion
import com.valleno.mobileguardian.network.DomainLists
import com.valleno.mobileguardian.network.DomainProtectionPolicy
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.EvidenceRules
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.network.PcapReader
import com.valleno.mobileguardian.network.PacketObservation
import com.valleno.mobileguardian.network.CaptureReview
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Rejection cases here expect IllegalArgumentException specifically; any other exception type
     * fails the test.
     */
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }

    @Test fun dnsParserReadsNamesRecordsAndFlagsAndRejectsMalformedMessages() {
        val cname = Wire.name("cdn.example.net")
        // In the header, id 0x1234 is followed by flags 0x8380, which set QR, TC, RD and RA, so
        // the message is both a response and truncated; then come one question and four answers.
        // Each answer's name is the pointer 0xC00C, meaning offset 12, where the question name
        // starts right after the 12-byte header.
        val message = Wire.u16(0x1234, 0x8380, 1, 4, 0, 0) + Wire.name("WWW.Example.com") + Wire.u16(1, 1) +
            Wire.u16(0xC00C, 5, 1, 0, 60, cname.size) + cname +
            Wire.u16(0xC00C, 1, 1, 1, 0, 4) + Wire.b(93, 184, 216, 34) +
            Wire.u16(0xC00C, 16, 1, 0, 60, 3) + "abc".toByteArray() +
            Wire.u16(0xC00C, 28, 1, 0, 60, 16) + Wire.b(0x20, 1, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)
        val parsed = DnsParser.parse(message)
        assertTrue(parsed.response && parsed.truncated)
        assertEquals(listOf(DnsQuestion("www.example.com", 1)), parsed.questions)
        // The TXT record is skipped; the TTL halves 0x0001 0x0000 make 65536.
        assertEquals(listOf(DnsAnswer("www.example.com", 5, "cdn.example.net", 60),
            DnsAnswer("www.example.com", 1, "93.184.216.34", 65536), DnsAnswer("www.example.com", 28, "2001:db8:0:0:0:0:0:1", 60)),
            parsed.answers)
        // A plain query has QR clear, so response is false.
        assertFalse(DnsParser.parse(Wire.query("a.example")).response)
        val header = Wire.u16(1, 0x0100, 1, 0, 0, 0)
        // 11 bytes cannot hold the 12-byte header.
        fails { DnsParser.parse(ByteArray(11)) }
        fails { DnsParser.parse(header + Wire.u16(0xC00C, 1, 1)) } // pointer to itself
        // The label "a b" holds a space.
        fails { DnsParser.parse(header + Wire.b(3) + "a b".toByteArray() + Wire.b(0) + Wire.u16(1, 1)) }
        // Four 63-byte labels take 4 × 64 + 1 = 257 bytes on the wire, over DNS's 255-byte name
        // limit.
        fails { DnsParser.parse(header + Wire.name(List(4) { "a".repeat(63) }.joinToString(".")) + Wire.u16(1, 1)) }
        // The header claims 65 questions, but nothing follows it.
        fails { DnsParser.parse(Wire.u16(1, 0x0100, 65, 0, 0, 0)) }
        // The answer record stops after its type and class, with no TTL, length or data.
        fails { DnsParser.parse(Wire.u16(1, 0x8180, 0, 1, 0, 0) + Wire.name("a.example") + Wire.u16(1, 1)) }
    }

    @Test fun pcapReaderDecodesSupportedFramesAndSkipsOrRejectsTheRest() {
        val query = Wire.udp4(Wire.query("tracker.example"))
        // Link type 101 is raw IP. The second frame keeps 30 bytes of the query while its original
        // length claims the full size.
        val raw = PcapReader.read(Wire.pcap(101, query, query.copyOf(30), original = query.size).inputStream())
        assertEquals(2, raw.frames)
        // A record shorter than its original length is counted as skipped.
        assertEquals(1, raw.skipped)
        // Only the complete first frame yields a packet.
        val packet = raw.packets.single()
        // The addresses come from Wire.ipv4 and source port 5353 from udp4. The time is the
        // record's 1_700_000_000 seconds converted to milliseconds.
        assertEquals(listOf("10.0.0.2", "8.8.8.8", 53, "UDP", query.size, 5353, 1_700_000_000_000L),
            listOf(packet.source, packet.destination, packet.port, packet.protocol, packet.bytes, packet.sourcePort, packet.time))
        assertEquals("tracker.example", packet.dns.single().questions.single().name)
        // Ethernet with an 802.1Q tag is decoded; an ARP frame is skipped.
        val tagged = ByteArray(12) + Wire.u16(0x8100, 7, 0x0800) + query
        // Link type 1 is Ethernet. The first frame has 12 zero address bytes, then TPID 0x8100,
        // TCI 7 and EtherType 0x0800 before the IPv4 packet; the second frame's EtherType 0x0806
        // is ARP.
        val ethernet = PcapReader.read(Wire.pcap(1, tagged, ByteArray(12) + Wire.u16(0x0806) + ByteArray(28)).inputStream())
        assertEquals(listOf(2, 1, 1), listOf(ethernet.frames, ethernet.skipped, ethernet.packets.size))
        // 20 bytes is shorter than the 24-byte global header.
        fails { PcapReader.read(ByteArray(20).inputStream()) }
        // Version major 3 instead of 2.
        fails { PcapReader.read(Wire.pcap(101, query, major = 3).inputStream()) }
        // Link type 105 is not one the reader accepts.
        fails { PcapReader.read(Wire.pcap(105, query).inputStream()) }
        // The last frame is one byte short of its captured length.
        fails { PcapReader.read(Wire.pcap(101, query).dropLast(1).toByteArray().inputStream()) }
        // The captured length is one byte larger than the original length.
        fails { PcapReader.read(Wire.pcap(101, query, original = query.size - 1).inputStream()) }
    }

    @Test fun decodeIpHandlesFragmentsIpv6ExtensionsTcpDnsAndNonDnsPorts() {
        val dns = Wire.query("ads.example")
        // 0x2000 sets more-fragments, so the first piece of a split datagram gives null.
        assertNull(PcapReader.decodeIp(Wire.udp4(dns, fragment = 0x2000), 0))
        // Don't-fragment alone is not a fragment.
        assertEquals(1, PcapReader.decodeIp(Wire.udp4(dns, fragment = 0x4000), 0)!!.dns.size)
        // UDP from port 40000 to 53, with length 8 + payload and a zero checksum.
        val udp = Wire.u16(40000, 53, 8 + dns.size, 0) + dns
        val hop = Wire.b(17, 0, 0, 0, 0, 0, 0, 0) + udp
        // The IPv6 header gives version 6, the payload length, next header 0 (hop-by-hop), hop
        // limit 64, source ::1 and destination ::2. The 8-byte hop-by-hop header names 17 (UDP) as
        // next, so the decoder has to walk past it to reach the DNS message.
        val v6 = Wire.b(0x60, 0, 0, 0) + Wire.u16(hop.size) + Wire.b(0, 64) + ByteArray(15) + Wire.b(1) + ByteArray(15) + Wire.b(2) + hop
        val decoded = PcapReader.decodeIp(v6, 7)!!
        assertEquals(listOf("0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:2", 53, "ads.example"),
            listOf(decoded.source, decoded.destination, decoded.port, decoded.dns.single().questions.single().name))
        // Byte 6 becomes next header 50 (ESP), whose payload cannot be read, so the result is
        // null.
        val esp = v6.copyOf().also { it[6] = 50 }
        assertNull(PcapReader.decodeIp(esp, 0))
        // The TCP header has ports 41000 to 53, 8 bytes of sequence and acknowledgement, data
        // offset 0x50 (20 bytes), flags, then 6 bytes of window, checksum and urgent pointer. DNS
        // over TCP then prefixes the message with its 2-byte length.
        val tcp = Wire.u16(41000, 53) + ByteArray(8) + Wire.b(0x50, 0x18) + ByteArray(6) + Wire.u16(dns.size) + dns
        val overTcp = PcapReader.decodeIp(Wire.ipv4(6, tcp), 0)!!
        assertEquals("TCP" to "ads.example", overTcp.protocol to overTcp.dns.single().questions.single().name)
        // Only port 53 traffic is parsed as DNS; the packet itself still decodes.
        assertTrue(PcapReader.decodeIp(Wire.udp4(dns, port = 443), 0)!!.dns.isEmpty())
        // Three bytes cannot form a DNS header, yet the packet is returned rather than null.
        assertTrue(PcapReader.decodeIp(Wire.udp4(Wire.b(1, 2, 3)), 0)!!.dns.isEmpty())
        // IHL 5 promises a 20-byte header, but only 4 bytes exist.
        assertNull(PcapReader.decodeIp(Wire.b(0x45, 0, 0, 10), 0))
    }

    @Test fun domainListsParseTheDocumentedTsvAndRejectBadRows() {
        val header = DomainLists.HEADER
        // Builds eight tab-separated columns, with the last one empty.
        fun row(domain: String, category: String = "advertising", confidence: String = "medium", updated: String = "2024-01-02") =
            "$domain\t$category\tList A\t$confidence\t$updated\t1\tCC0\t"
        // A byte-order mark, CRLF endings and a blank line are accepted. Each domain is
        // lower-cased and loses its trailing dot, and the non-ASCII label becomes its punycode
        // form.
        val rules = DomainLists.parse("\uFEFF$header\r\n${row("Ads.Example.com.")}\r\n\r\n${row("bücher.example", "analytics", "high")}\n".toByteArray())
        assertEquals(listOf("ads.example.com" to "medium", "xn--bcher-kva.example" to "high"), rules.map { it.domain to it.confidence })
        // In order, the bad inputs are: a wrong header, a duplicate after normalizing, an unknown
        // category, an unknown confidence, a date in the future, a missing last column, a control
        // character in the list name, an IP literal, a leading hyphen, and a single-label name.
        val bad = listOf(
            "domain\tcategory\n${row("a.example")}",
            "$header\n${row("a.example")}\n${row("A.example.")}",
            "$header\n${row("a.example", category = "malware")}",
            "$header\n${row("a.example", confidence = "certain")}",
            "$header\n${row("a.example", updated = LocalDate.now().plusDays(1).toString())}",
            "$header\n${row("a.example").substringBeforeLast('\t')}",
            "$header\n${row("a.example").replace("List A", "List\u0007A")}",
            "$header\n${row("1.2.3.4")}",
            "$header\n${row("-bad.example")}",
            "$header\n${row("localhost")}",
        )
        bad.forEach { text -> assertThrows(text, IllegalArgumentException::class.java) { DomainLists.parse(text.toByteArray()) } }
        // A trailing 0xff is not valid UTF-8; any exception type is accepted here.
        assertThrows(Exception::class.java) { DomainLists.parse(header.toByteArray() + Wire.b(0x0a, 0xff)) }
        val list = listOf(rule("example.com"), rule("ads.example.com"))
        // The sub-domain matches ads.example.com even though example.com comes first in the list,
        // and letter case is ignored.
        assertEquals("ads.example.com", DomainLists.match("x.ADS.example.com", list)?.domain)
        assertEquals("example.com", DomainLists.match("example.com.", list)?.domain)
        // Matching follows label boundaries, so a shared text suffix alone does not match.
        assertNull(DomainLists.match("notexample.com", list))
        assertNull(DomainLists.match("bad host", list))
    }

    @Test fun domainProtectionPolicyBlocksListedDomainsUnlessAllowed() {
        // domains() trims, lower-cases and skips blank lines. The second set holds domains that
        // are allowed despite the block.
        val policy = DomainProtectionPolicy(true, DomainProtectionPolicy.domains(" Tracker.example \n\nads.net\n"),
            DomainProtectionPolicy.domains("ok.tracker.example"))
        assertEquals(setOf("tracker.example", "ads.net"), policy.blocked)
        assertTrue(policy.blocks("cdn.tracker.example.") && policy.blocks("ADS.net"))
        // The allowed domain also exempts its own sub-domains from the broader block.
        assertFalse(policy.blocks("a.ok.tracker.example"))
        // A host that merely ends with the same letters is not blocked, and an invalid host never
        // is.
        assertFalse(policy.blocks("badads.net") || policy.blocks("not a host"))
        assertFalse(policy.copy(enabled = false).blocks("ads.net"))
        // A list of 1,001 entries is rejected.
        fails { DomainProtectionPolicy.domains((1..1_001).joinToString("\n") { "d$it.example" }) }
        // One invalid line rejects the whole text.
        fails { DomainProtectionPolicy.domains("a.example\nbad_domain!") }
    }

    @Test fun evidenceRulesReportOnlyExplicitDeviceStatesAndListMatches() {
        val now = Instant.parse("2024-07-01T12:00:00Z").toEpochMilli()
        // Unknown lock and USB states and an unreadable patch date produce no findings.
        assertEquals(emptyList<Finding>(), EvidenceRules.device(null, null, "Unavailable", now))
        // A patch from 2024-01-03 is 180 days before now and passes. 2024-01-02, below, is 181
        // days old and is flagged, along with no lock and USB debugging on.
        assertEquals(emptyList<Finding>(), EvidenceRules.device(true, false, "2024-01-03", now))
        assertEquals(listOf("device-lock", "usb-debugging", "patch-age"), EvidenceRules.device(false, true, "2024-01-02", now).map { it.id })
        val ads = rule("tracker.example")
        // The categories unknown and essential_infrastructure never yield a finding.
        assertNull(EvidenceRules.domain("a.tracker.example", ads.copy(category = "unknown"), 1, 2))
        assertNull(EvidenceRules.domain("a.tracker.example", ads.copy(category = "essential_infrastructure"), 1, 2))
        val finding = EvidenceRules.domain("a.tracker.example", ads, 1, 2)!!
        assertTrue(finding.id.matches(Regex("domain-[0-9a-f]{64}")))
        // The fourth argument becomes the finding's time.
        assertEquals(listOf<Any>(2L, "imported_capture", "medium", "new"), listOf(finding.time, finding.scope, finding.confidence, finding.status))
        // The last two arguments do not affect the id, but the rule version does.
        assertEquals(finding.id, EvidenceRules.domain("a.tracker.example", ads, 5, 9)!!.id)
        assertFalse(finding.id == EvidenceRules.domain("a.tracker.example", ads.copy(version = "2"), 1, 2)!!.id)
    }

    @Test fun counterAccumulatorAddsDeltasCountsResetsAndRejectsNegatives() {
        // Trace of the samples below: 100,50 sets the baseline and returns true, and 150,70 adds
        // 50 and 20. Then 10,80 counts one reset, adds nothing and rebaselines both counters, and
        // 30,90 adds 20 and 10. -1 returns false and leaves the baseline at 30,90, and 40,95 adds
        // 10 and 5. The totals are 80, 35 and one reset.
        val counter = CounterAccumulator()
        assertTrue(counter.sample(100, 50))
        counter.sample(150, 70)
        counter.sample(10, 80)
        counter.sample(30, 90)
        assertFalse(counter.sample(-1, 100))
        counter.sample(40, 95)
        assertEquals(listOf(80L, 35L, 1L), listOf(counter.received, counter.sent, counter.resets.toLong()))
        // MAX_VALUE is added after a zero baseline, then a reset follows, so the next +1 overflows
        // the received total.
        val big = CounterAccumulator().apply { sample(0, 0); sample(Long.MAX_VALUE, 0); sample(0, 0) }
        assertThrows(ArithmeticException::class.java) { big.sample(1, 0) }
    }

    @Test fun retentionAndSettingsFallBackToDefaultsAndSetEnforcesItsKeys() = database().use { db ->
        val now = 1_000_000_000_000L
        // 14 and -1 fall back to 30, while 7 and 90 are kept.
        assertEquals(listOf(7, 30, 90, 30), listOf(7, 14, 90, -1).map(RetentionPolicy::validate))
        // 7 × 86_400_000 = 604_800_000 ms.
        assertEquals(now - 604_800_000L, RetentionPolicy.cutoff(now, 7))
        // cutoff validates its day count too, so 14 still yields a 30-day cutoff.
        assertEquals(now - 30 * 86_400_000L, RetentionPolicy.cutoff(now, 14))
        // set accepts all of these values; the fallbacks happen when settings() reads them.
        mapOf("theme" to "blue", "retention" to "14", "alert_interval" to "5", "alert_threshold" to "3",
            "recovery_confirmed" to "true", "onboarded" to "yes").forEach { (key, value) -> db.set(key, value) }
        val settings = db.settings()
        // "blue" reads as system, 14 as 30 and 5 minutes as 15, while the threshold stays 3.
        // recovery_confirmed does not drive recoveryVerified, and "yes" does not count as
        // onboarded.
        assertEquals(listOf<Any>("system", 30, 15, 3, false, false),
            listOf(settings.theme, settings.retentionDays, settings.alertIntervalMinutes, settings.alertThreshold, settings.recoveryVerified, settings.onboarded))
        // recoveryVerified follows recovery_tile_present.
        db.set("recovery_tile_present", "true")
        assertTrue(db.settings().recoveryVerified)
        // set rejects unknown keys and values outside a key's accepted form.
        fails { db.set("unknown_key", "1") }
        fails { db.set("navigation_details", "full") }
        fails { db.set("activity_history_imported_until", "soon") }
        fails { db.set("activity_history_shortcut", "tap") }
        db.set("activity_history_start", "123"); db.set("activity_history_mode", "automatic")
        // After history is turned off, activity_history_start reads "0" and the mode reads
        // "manual", whatever was set just before.
        db.set("history", "false")
        assertEquals(listOf("0", "manual"), listOf(db.value("activity_history_start"), db.value("activity_history_mode")))
        assertFalse(db.settings().recordHistory)
    }

    @Test fun cleanUpDeletesOnlyRowsOlderThanTheCutoffAndResetClearsEverything() = database().use { db ->
        val now = 1_700_000_000_000L
        val cutoff = RetentionPolicy.cutoff(now, 7)
        // A row exactly at the cutoff survives, and one a millisecond older is deleted.
        db.reviews.event("kept", "at cutoff", cutoff)
        db.reviews.event("old", "one ms older", cutoff - 1)
        db.reviews.saveFindings(listOf(finding("old-finding", cutoff - 1), finding("new-finding", now)))
        // Two rows are removed: the old event and the old finding.
        assertEquals(2, db.cleanUp(now, 7))
        // The second line of each history entry holds the event's first argument.
        assertEquals(listOf("kept"), db.reviews.history().map { it.lines()[1] })
        assertEquals(listOf("new-finding"), db.reviews.findings().map { it.id })
        db.reviews.replaceRules(listOf(rule("tracker.example")))
        db.set("theme", "dark"); db.set("onboarded", "true")
        // clearHistory drops events but keeps settings and rules; reset, below, clears all three.
        db.clearHistory()
        assertEquals(0L, db.eventCount())
        assertEquals("dark", db.settings().theme)
        assertEquals(1, db.reviews.rules().size)
        db.reset()
        assertTrue(db.reviews.rules().isEmpty())
        assertFalse(db.settings().onboarded)
        assertNull(db.value("activity_history_mode"))
    }

    @Test fun findingsKeepReviewOnlyForUnchangedEvidenceAndResolveMissingAuditFindings() = database().use { db ->
        val store = db.reviews
        // Two audit findings and one from an imported capture.
        store.saveFindings(listOf(finding("device-lock", 1), finding("usb-debugging", 1), finding("domain-1", 1, "imported_capture")))
        store.review("device-lock", "reviewed")
        store.review("usb-debugging", "dismissed")
        // domain-1 cannot be set to resolved through review.
        fails { store.review("domain-1", "resolved") }
        // Unchanged evidence keeps reviewed, while changed evidence turns dismissed back into new.
        // domain-1 stays new because resolving applies to audit scope only.
        store.saveFindings(listOf(finding("device-lock", 2), finding("usb-debugging", 2, evidence = "changed")), resolveAudit = true)
        assertEquals(mapOf("device-lock" to "reviewed", "usb-debugging" to "new", "domain-1" to "new"), store.findings().associate { it.id to it.status })
        // With resolveAudit and an empty list, each audit finding missing from the list becomes
        // resolved.
        store.saveFindings(emptyList(), resolveAudit = true)
        assertEquals(mapOf("device-lock" to "resolved", "usb-debugging" to "resolved", "domain-1" to "new"), store.findings().associate { it.id to it.status })
        // A resolved finding that reappears with the same evidence is new again.
        store.saveFindings(listOf(finding("device-lock", 3)))
        assertEquals("new", store.findings().first { it.id == "device-lock" }.status)
        assertEquals(1, store.findings(0).size)
        // With history off, saveFindings stores nothing.
        db.set("history", "false")
        store.saveFindings(listOf(finding("unsaved", 4)))
        assertTrue(store.findings().none { it.id == "unsaved" })
    }

    @Test fun historyTablesKeepTheNewestTenThousandRows() = database().use { db ->
        val packets = List(10_001) { PacketObservation(it.toLong(), "10.0.0.2", "8.8.8.8", 53, "UDP", 60, emptyList()) }
        db.reviews.saveCapture(CaptureReview(packets, 0, 10_001), 5)
        // Equal times keep the later rows, so only the first packet is dropped.
        assertEquals(10_001L, db.eventCount())
        // The oldest remaining observation was captured at 1, so packet 0 is the only one pruned.
        assertEquals(1L, db.readableDatabase.rawQuery("SELECT payload FROM observations ORDER BY id LIMIT 1", null)
            .use { it.moveToFirst(); JSONObject(it.getString(0)).getLong("captured_at") })
    }

    private fun database() = GuardianDatabase(RuntimeEnvironment.getApplication(), "rules.db")
    /**
     * A fixed advertising rule with medium confidence, used wherever a test only needs the domain
     * to vary.
     */
    private fun rule(domain: String) = DomainRule(domain, "advertising", "List A", "medium", "2024-01-02", "1", "CC0", "")
    private fun finding(id: String, time: Long, scope: String = "audit", evidence: String = "seen") =
        Finding(id, "device_configuration", "low", evidence, "why", "high", "act", time, scope = scope)
}

/** Builds DNS, IP and classic PCAP bytes for the tests. */
internal object Wire {
    /**
     * Each Int is truncated to its low byte.
     */
    fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Writes each value as two big-endian bytes, high first; for example, 0x8380 gives 0x83, 0x80.
     * Values above 0xFFFF lose their upper bits.
     */
    fun u16(vararg v: Int) = ByteArray(v.size * 2) { (v[it / 2] shr (if (it % 2 == 0) 8 else 0)).toByte() }
    /**
     * Writes length-prefixed labels ending in a zero byte, with no compression; "a.example"
     * becomes 1 a 7 example 0.
     */
    fun name(value: String) = value.split('.').fold(ByteArray(0)) { all, label -> all + b(label.length) + label.toByteArray() } + b(0)
    /**
     * Id 7, flags 0x0100 (recursion desired), one question, type A, class IN.
     */
    fun query(host: String) = u16(7, 0x0100, 1, 0, 0, 0) + name(host) + u16(1, 1)
    fun ipv4(protocol: Int, transport: ByteArray, fragment: Int = 0) =
        b(0x45, 0) + u16(20 + transport.size, 0, fragment) + b(64, protocol, 0, 0, 10, 0, 0, 2, 8, 8, 8, 8) + transport
    /**
     * UDP from port 5353 to the given port, with length 8 + payload and a zero checksum.
     */
    fun udp4(payload: ByteArray, port: Int = 53, fragment: Int = 0) = ipv4(17, u16(5353, port, 8 + payload.size, 0) + payload, fragment)
    /**
     * Classic little-endian PCAP: magic, version major.4, zone and sigfigs 0, snaplen 65 535, then
     * the link type. Each frame record holds seconds 1_700_000_000 + index, zero microseconds, the
     * captured length, and the original length, which is overridden only for the last frame.
     */
    fun pcap(link: Int, vararg frames: ByteArray, original: Int? = null, major: Int = 2): ByteArray {
        val out = ByteBuffer.allocate(24 + frames.sumOf { 16 + it.size }).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(0xa1b2c3d4.toInt()).putShort(major.toShort()).putShort(4).putInt(0).putInt(0).putInt(65_535).putInt(link)
        frames.forEachIndexed { i, frame ->
            out.putInt(1_700_000_000 + i).putInt(0).putInt(frame.size).putInt(if (i == frames.lastIndex && original != null) original else frame.size).put(frame)
        }
        return out.array()
    }
}
