/*
 * Collects everything found during one card read into a single mutable accumulator. Reader code
 * calls the mark and set methods to flag which card kinds were found and to record identities. It
 * calls the add methods to append applications, wallets, transactions and raw records. Most add
 * methods drop duplicates or stop at a size cap, so repeated calls do not pile up copies. The
 * first transit, bank and source identity is kept, while the document identity and payment apps
 * are replaced by later calls.
 */
package com.garnovio.app.protocol

import com.garnovio.app.data.TransitDatabase
import com.garnovio.app.model.ApduLogEntry
import com.garnovio.app.model.CardApplication
import com.garnovio.app.model.CardField
import com.garnovio.app.model.CardIdentity
import com.garnovio.app.model.CardProtocol
import com.garnovio.app.model.RawFile
import com.garnovio.app.model.TransactionInfo
import com.garnovio.app.model.WalletInfo

class ReadSession(val db: TransitDatabase?) {
    var transitIdentity: CardIdentity? = null
        private set
    var bankIdentity: CardIdentity? = null
        private set
    var documentIdentity: CardIdentity? = null
        private set
    var sourceIdentity: CardIdentity? = null
        private set
    var transitTitle: String? = null
    val transitIdentities = linkedMapOf<CardProtocol, CardIdentity>()
    val wallets = mutableListOf<WalletInfo>()
    val transactions = mutableListOf<TransactionInfo>()
    val paymentApps = mutableListOf<PaymentAppRead>()
    val applications = mutableListOf<CardApplication>()
    val rawFiles = mutableListOf<RawFile>()
    val warnings = mutableListOf<String>()
    val extraLogs = mutableListOf<ApduLogEntry>()
    var hasTransit = false
        private set
    var hasPayment = false
        private set
    var hasDocument = false
        private set
    var latestTuCityCode: String? = null
    var documentPhoto: ByteArray? = null
    var partial = false

    // Keys of raw records already stored, used to skip duplicates
    private val rawKeys = hashSetOf<String>()

    fun markTransit() { hasTransit = true }
    fun markPayment() { hasPayment = true }
    /**
     * Each protocol keeps the first identity given for it; only the first call overall sets
     * transitIdentity and transitTitle, with the title falling back to the identity's own.
     */
    fun setTransitIdentity(identity: CardIdentity, title: String? = null) {
        val protocol = identity.protocols.firstOrNull()
        if (protocol != null) transitIdentities.putIfAbsent(protocol, identity)
        if (transitIdentity == null) {
            transitIdentity = identity
            transitTitle = title ?: identity.title
        }
    }
    fun setBankIdentity(identity: CardIdentity) { if (bankIdentity == null) bankIdentity = identity }
    fun markDocument() { hasDocument = true }
    fun setDocumentIdentity(identity: CardIdentity) { documentIdentity = identity }
    fun setSourceIdentity(identity: CardIdentity) { if (sourceIdentity == null) sourceIdentity = identity }
    fun addApplication(application: CardApplication) {
        if (applications.none { it.aid.equals(application.aid, ignoreCase = true) }) applications += application
    }
    fun addWallet(wallet: WalletInfo) {
        // Wallets are duplicates only when protocol and balance both match, so two balances under
        // one protocol are both kept.
        if (wallets.none { it.protocol == wallet.protocol && it.balanceCents == wallet.balanceCents }) wallets += wallet
    }
    fun addPaymentApp(app: PaymentAppRead) {
        // Removing before appending lets the latest app for an AID, matched case-insensitively,
        // replace earlier ones.
        paymentApps.removeAll { it.aid.equals(app.aid, ignoreCase = true) }
        paymentApps += app
    }
    /**
     * Transactions beyond 120 are silently dropped.
     */
    fun addTransaction(transaction: TransactionInfo) { if (transactions.size < 120) transactions += transaction }
    fun addRaw(aid: String, protocol: CardProtocol, sfi: Int, record: Int, data: ByteArray, note: String? = null) {
        if (data.isEmpty()) return
        val hex = Hex.string(data)
        // Data whose hex text is all '0' characters is not stored.
        if (hex.all { it == '0' }) return
        addRawHex(aid, protocol, sfi, record, hex, note)
    }
    fun addRawHex(aid: String, protocol: CardProtocol, sfi: Int, record: Int, hex: String, note: String? = null) {
        // At most 160 records are kept.
        if (rawFiles.size >= 160 || hex.isBlank()) return
        // Protocol and note are not in the key, so the same record with the same bytes under
        // another protocol is skipped.
        val key = "$aid|$sfi|$record|$hex"
        if (!rawKeys.add(key)) return
        rawFiles += RawFile(aid, protocol, sfi, record, hex, note)
    }
    fun warnOnce(message: String) { if (warnings.none { it == message }) warnings += message }
    fun addFieldIfValue(fields: MutableList<CardField>, label: String, value: String?, mono: Boolean = false) {
        if (!value.isNullOrBlank() && value != "00000000") fields += CardField(label, value, mono)
    }
}
