// Stands in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
// serves: one document database kept in memory, shared by every caller in the process. Writes apply
// at once; get() answers with a completed Task (listeners on the main thread), and snapshot
// listeners are called on the main thread with the changes each write makes to their result.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.Date

/**
 * Hands out collection references and batches over the single Store map. Every write ends in
 * commit, which stages the writes in order, stores them only if none throws, then has every Watch
 * re-read its result.
 */
class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath)
    fun batch() = WriteBatch()

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)

/** The documents by path ("USERS/uid/FING/x") and the live snapshot listeners; guarded by itself. */
private object Store {
    val docs = HashMap<String, Map<String, Any?>>()
    val watches = ArrayList<Watch>()
}

/** One write: a document path and how it turns the old data (null: absent) into the new one. */
internal typealias Write = Pair<String, (Map<String, Any?>?, Timestamp) -> Map<String, Any?>?>

/** Applies the writes together (or none, if one fails) and tells the listeners. */
private fun commit(writes: List<Write>): Task<Void> = synchronized(Store) {
    val now = Timestamp.now()
    val staged = LinkedHashMap<String, Map<String, Any?>?>()
    try {
        for ((path, write) in writes) staged[path] = write(if (path in staged) staged[path] else Store.docs[path], now)
    } catch (e: FirebaseFirestoreException) {
        return Tasks.forException(e)
    }
    staged.forEach { (path, data) -> if (data == null) Store.docs.remove(path) else Store.docs[path] = data }
    Store.watches.forEach { it.refresh() }
    Tasks.forResult(null)
}

private object Deleted

/** Writes [data] over [base]: whole numbers as Long, Dates as Timestamps, FieldValues resolved. */
private fun written(base: Map<String, Any?>?, data: Map<String, Any?>, now: Timestamp): Map<String, Any?> {
    // Values replace top-level keys whole. Firestore merges nested maps field by field in a merge
    // set, and reads a dotted key in update() as a nested path; here both only overwrite or add
    // the top-level key.
    val out = HashMap<String, Any?>(base ?: emptyMap())
    for ((key, value) in data) {
        val resolved = if (value is FieldValue) value.resolve(out[key], now) else norm(value)
        if (resolved === Deleted) out.remove(key) else out[key] = resolved
    }
    return out
}

/** A stored (or read back) copy of a value, as Firestore keeps it. */
private fun norm(v: Any?): Any? = when (v) {
    is Int -> v.toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is List<*> -> v.mapTo(ArrayList()) { norm(it) }
    is Map<*, *> -> v.entries.associateTo(HashMap()) { it.key.toString() to norm(it.value) }
    else -> v
}

/** Firestore's order of values: null, booleans, numbers, timestamps, strings, then the rest. */
private fun rank(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 6
    is Map<*, *> -> 7
    else -> 5
}

private fun cmp(a: Any?, b: Any?): Int {
    val byRank = rank(a).compareTo(rank(b))
    // Lists and maps of the same rank compare as 0 here, where Firestore orders them by their
    // contents.
    return when {
        byRank != 0 -> byRank
        a is Boolean -> a.compareTo(b as Boolean)
        a is Long && b is Long -> a.compareTo(b)
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is Timestamp -> a.compareTo(b as Timestamp)
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}

private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) cmp(a, b) == 0 else a == b

class FieldValue private constructor(internal val resolve: (old: Any?, now: Timestamp) -> Any?) {
    companion object {
        /**
         * Gives the commit's time at once, while Firestore's local snapshots show null for it by
         * default until the server confirms the write.
         */
        @JvmStatic fun serverTimestamp() = FieldValue { _, now -> now }
        /**
         * Here it also drops the field in a plain set(), while Firestore rejects delete() there
         * and allows it only in update() and merge sets.
         */
        @JvmStatic fun delete() = FieldValue { _, _ -> Deleted }
        @JvmStatic fun increment(l: Long) = FieldValue { old, _ -> if (old is Double) old + l else if (old is Long) old + l else l }
        @JvmStatic fun arrayRemove(vararg elements: Any) = FieldValue { old, _ ->
            (old as? List<*>).orEmpty().filterTo(ArrayList()) { e -> elements.none { same(norm(it), e) } }
        }
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic fun merge() = SetOptions()
    }
}

class DocumentReference internal constructor(internal val path: String) {
    fun collection(collectionPath: String) = CollectionReference("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(path.substringAfterLast('/'), synchronized(Store) { Store.docs[path]?.let { copy(it) } }))

    /** Without options the document is replaced; with SetOptions.merge() only the given fields change. */
    fun set(data: Map<String, Any?>, options: SetOptions? = null): Task<Void> =
        commit(listOf(path to { old, now -> written(if (options != null) old else null, data, now) }))

    fun update(data: Map<String, Any?>): Task<Void> = commit(listOf(path to { old, now ->
        written(old ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path"), data, now)
    }))

    fun delete(): Task<Void> = commit(listOf(deletion()))

    /** Called with the document now, then after each commit that changes it (absent: no data). */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = synchronized(Store) {
        val id = path.substringAfterLast('/')
        Watch({ listOfNotNull(Store.docs[path]?.let { QueryDocumentSnapshot(id, copy(it)) }) }) { docs, _ ->
            listener.onEvent(DocumentSnapshot(id, docs.firstOrNull()?.data), null)
        }.also { Store.watches += it; it.refresh() }
    }

    internal fun deletion(): Write = path to { _, _ -> null }
}

/**
 * Only deletes can be batched here; Firestore's WriteBatch also sets and updates.
 */
class WriteBatch internal constructor() {
    private val writes = ArrayList<Write>()
    fun delete(documentRef: DocumentReference) = apply { writes += documentRef.deletion() }
    fun commit() = commit(writes.toList())
}

open class Query internal constructor(
    internal val path: String,
    private val filters: List<Pair<String, (Any?) -> Boolean>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Int = Int.MAX_VALUE,
    private val rangeField: String? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(field: String, range: Boolean, test: (Any?) -> Boolean) =
        Query(path, filters + (field to test), orders, limit, if (range && rangeField == null) field else rangeField)

    private fun range(field: String, value: Any, test: (Int) -> Boolean): Query {
        val v = norm(value)
        return where(field, true) { rank(it) == rank(v) && test(cmp(it, v)) }
    }

    fun whereEqualTo(field: String, value: Any?): Query = norm(value).let { v -> where(field, false) { same(it, v) } }
    fun whereArrayContains(field: String, value: Any): Query =
        norm(value).let { v -> where(field, false) { it is List<*> && it.any { e -> same(e, v) } } }
    fun whereLessThan(field: String, value: Any) = range(field, value) { it < 0 }
    fun whereGreaterThan(field: String, value: Any) = range(field, value) { it > 0 }
    fun whereGreaterThanOrEqualTo(field: String, value: Any) = range(field, value) { it >= 0 }
    fun orderBy(field: String, direction: Direction) = Query(path, filters, orders + (field to direction), limit, rangeField)
    fun limit(limit: Long) = Query(path, filters, orders, limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), rangeField)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(synchronized(Store) { run() }.let { docs ->
        QuerySnapshot(docs, docs.map { DocumentChange(DocumentChange.Type.ADDED, it) })
    })

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = synchronized(Store) {
        Watch(this::run) { docs, changes -> listener.onEvent(QuerySnapshot(docs, changes), null) }.also { Store.watches += it; it.refresh() }
    }

    /** The matching documents of this collection, ordered as Firestore orders them. Needs the Store lock. */
    internal fun run(): List<QueryDocumentSnapshot> {
        // With no orderBy, a range filter orders by its field; the document id breaks ties.
        val order = orders.ifEmpty { listOfNotNull(rangeField?.let { it to Direction.ASCENDING }) }
        val descending = order.lastOrNull()?.second == Direction.DESCENDING
        val prefix = "$path/"
        return Store.docs.entries
            .filter { (p, d) ->
                p.startsWith(prefix) && p.indexOf('/', prefix.length) < 0 && order.all { it.first in d } &&
                    filters.all { (field, test) -> field in d && test(d[field]) }
            }
            .sortedWith { a, b ->
                order.asSequence().map { (field, dir) -> cmp(a.value[field], b.value[field]).let { if (dir == Direction.DESCENDING) -it else it } }
                    .firstOrNull { it != 0 } ?: a.key.compareTo(b.key).let { if (descending) -it else it }
            }
            .take(limit)
            .map { QueryDocumentSnapshot(it.key.substringAfterLast('/'), copy(it.value)) }
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(documentPath: String) = DocumentReference("$path/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

@Suppress("UNCHECKED_CAST")
private fun copy(data: Map<String, Any?>) = norm(data) as Map<String, Any?>

open class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null
    // The field name is looked up as one key, while Firestore reads a dotted name as a path into
    // nested maps.
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as String?
    fun getLong(field: String) = (get(field) as Number?)?.toLong()
    fun getBoolean(field: String) = get(field) as Boolean?
    fun getTimestamp(field: String) = get(field) as Timestamp?
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs
    fun size() = docs.size
    override fun iterator() = docs.iterator()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/** A snapshot listener: first every match as ADDED, then the changes each commit makes to the result. */
private class Watch(
    val read: () -> List<QueryDocumentSnapshot>,
    val emit: (List<QueryDocumentSnapshot>, List<DocumentChange>) -> Unit
) : ListenerRegistration {
    @Volatile private var live = true
    private var shown: List<QueryDocumentSnapshot>? = null

    /** Called holding the Store lock. */
    fun refresh() {
        val now = read()
        val before = shown.orEmpty()
        val changes = before.filter { b -> now.none { it.id == b.id } }.map { DocumentChange(DocumentChange.Type.REMOVED, it) } +
            now.mapNotNull { n ->
                val b = before.find { it.id == n.id }
                when {
                    b == null -> DocumentChange(DocumentChange.Type.ADDED, n)
                    b.data != n.data -> DocumentChange(DocumentChange.Type.MODIFIED, n)
                    else -> null
                }
            }
        if (shown != null && changes.isEmpty()) return
        shown = now
        Handler(Looper.getMainLooper()).post { if (live) emit(now, changes) }
    }

    override fun remove() {
        live = false
        synchronized(Store) { Store.watches.remove(this) }
    }
}
