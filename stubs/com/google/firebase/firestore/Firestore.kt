// Replacement for Cloud Firestore written for this project: a small in-memory document store, one
// per process and shared by every FirebaseFirestore instance. Writes complete at once; reads
// complete through the calling thread's Looper (at once without one); listeners get snapshots on
// the main Looper. The class shapes match what FirebaseUI's compiled adapter calls.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier
import java.util.Arrays
import java.util.TreeMap

internal object Store {
    val cols = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    val regs = ArrayList<Reg>()

    @Synchronized fun get(path: String) = cols[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))

    // Stores f(old data), null deleting, and sends fresh snapshots to the listeners it touches.
    @Synchronized fun put(path: String, f: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        val col = path.substringBeforeLast('/')
        val d = try { f(get(path)) } catch (e: FirebaseFirestoreException) { return Tasks.forException(e) }
        if (d == null) cols[col]?.remove(path.substringAfterLast('/'))
        else cols.getOrPut(col) { TreeMap() }[path.substringAfterLast('/')] = d
        regs.filter { it.path == path || it.path == col }.forEach { it.push(it) }
        return Tasks.forResult(null)
    }

    @Synchronized fun listen(r: Reg): ListenerRegistration { regs += r; r.push(r); return r }
}

internal class Reg(val fs: FirebaseFirestore, val path: String, val push: (Reg) -> Unit) : ListenerRegistration {
    @Volatile var on = true
    var last = emptyList<QueryDocumentSnapshot>()
    fun <T> post(l: EventListener<T>, v: T) { Handler(Looper.getMainLooper()).post { if (on) l.onEvent(v, null) } }
    override fun remove() { on = false; synchronized(Store) { Store.regs -= this } }
}

internal fun <T> read(v: T): Task<T> {
    val looper = Looper.myLooper() ?: return Tasks.forResult(v)
    val s = TaskCompletionSource<T>()
    Handler(looper).post { s.setResult(v) }
    return s.task
}

// Whole numbers are kept as Long and floats as Double, as the server does.
private fun value(v: Any?, old: Any?): Any? = when (v) {
    is FieldValue -> if (old is Long) old + v.n else if (old is Number) old.toDouble() + v.n else v.n
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    else -> v
}

private fun fields(o: Any): Map<*, *> = o as? Map<*, *>
    ?: o.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.associate { it.isAccessible = true; it.name to it.get(o) }

// Server order: null < booleans < numbers < strings (by UTF-8 bytes).
private fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }

private fun cmp(a: Any?, b: Any?): Int = rank(a).compareTo(rank(b)).takeIf { it != 0 } ?: when (a) {
    is Boolean -> a.compareTo(b as Boolean)
    is Number -> a.toDouble().compareTo((b as Number).toDouble())
    is String -> Arrays.compareUnsigned(a.toByteArray(), (b as String).toByteArray())
    else -> 0
}

// Changes that turn old into new when applied in order.
private fun diff(old: List<QueryDocumentSnapshot>, new: List<QueryDocumentSnapshot>): List<DocumentChange> {
    val out = ArrayList<DocumentChange>()
    val cur = old.toMutableList()
    for (d in old) if (new.none { it.id == d.id }) {
        out += DocumentChange(DocumentChange.Type.REMOVED, d, cur.indexOf(d), -1)
        cur.remove(d)
    }
    new.forEachIndexed { i, d ->
        val j = cur.indexOfFirst { it.id == d.id }
        if (j < 0) {
            cur.add(i, d)
            out += DocumentChange(DocumentChange.Type.ADDED, d, -1, i)
        } else if (j != i || cur[j].data != d.data) {
            cur.removeAt(j)
            cur.add(i, d)
            out += DocumentChange(DocumentChange.Type.MODIFIED, d, j, i)
        }
    }
    return out
}

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(this, path)
    fun batch() = WriteBatch()

    // Ends this instance and its listeners; the data stays for the next getInstance().
    fun terminate(): Task<Void> {
        synchronized(Store) {
            Store.regs.removeAll { r -> (r.fs === this).also { if (it) r.on = false } }
            if (inst === this) inst = null
        }
        return Tasks.forResult(null)
    }

    companion object {
        private var inst: FirebaseFirestore? = null
        fun getInstance() = synchronized(Store) { inst ?: FirebaseFirestore().also { inst = it } }
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

class FieldValue private constructor(internal val n: Long) {
    companion object { fun increment(n: Long) = FieldValue(n) }
}

object FieldPath { fun documentId() = this }

enum class MetadataChanges { EXCLUDE }

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

fun interface ListenerRegistration { fun remove() }

class DocumentReference internal constructor(private val fs: FirebaseFirestore, internal val path: String) {
    val id get() = path.substringAfterLast('/')
    fun collection(p: String) = CollectionReference(fs, "$path/$p")
    fun set(data: Any): Task<Void> = Store.put(path) { old -> fields(data).entries.associate { (k, v) -> "$k".let { it to value(v, old?.get(it)) } } }
    fun update(field: String, v: Any?): Task<Void> = Store.put(path) { old ->
        old?.let { it + (field to value(v, it[field])) } ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
    }
    fun delete(): Task<Void> = Store.put(path) { null }
    fun get(): Task<DocumentSnapshot> = read(snapshot())
    fun addSnapshotListener(l: EventListener<DocumentSnapshot>): ListenerRegistration =
        Store.listen(Reg(fs, path) { it.post(l, snapshot()) })
    private fun snapshot() = DocumentSnapshot(this, Store.get(path))
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id get() = reference.id
    fun get(field: String) = data?.get(field)

    // Needs a no-argument constructor; fields are set by name.
    fun <T> toObject(c: Class<T>): T? = data?.let { d ->
        c.getDeclaredConstructor().newInstance().also { o ->
            c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && it.name in d }.forEach { f ->
                val v = d[f.name]
                f.isAccessible = true
                f.set(o, if (v !is Number) v else when (f.type.kotlin.javaObjectType) {
                    // A Long outside the Int range is cut to its low 32 bits here; Firestore's
                    // class mapper throws on such a value instead.
                    Int::class.javaObjectType -> v.toInt()
                    Float::class.javaObjectType -> v.toFloat()
                    Double::class.javaObjectType -> v.toDouble()
                    else -> v
                })
            }
        }
    }
}

class QueryDocumentSnapshot internal constructor(r: DocumentReference, d: Map<String, Any?>) : DocumentSnapshot(r, d)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot, val oldIndex: Int, val newIndex: Int) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>, private val changes: List<DocumentChange>) :
    Iterable<QueryDocumentSnapshot> {
    override fun iterator() = documents.iterator()
    fun getDocumentChanges(m: MetadataChanges) = changes
}

// Documents of one collection ordered by a field (or the id), those lacking it left out; then
// bounds and limit.
open class Query internal constructor(
    val firestore: FirebaseFirestore, internal val path: String, private val field: String? = null,
    private val tests: List<(Any?) -> Boolean> = emptyList(), private val max: Int = Int.MAX_VALUE
) {
    private fun where(t: (Any?) -> Boolean) = Query(firestore, path, field, tests + t, max)
    fun orderBy(field: String) = Query(firestore, path, field, tests, max)
    fun orderBy(field: FieldPath) = Query(firestore, path, null, tests, max)
    fun startAt(v: Any) = where { cmp(it, v) >= 0 }
    fun startAfter(v: Any) = where { cmp(it, v) > 0 }
    fun endAt(v: Any) = where { cmp(it, v) <= 0 }
    fun limit(n: Long) = Query(firestore, path, field, tests, n.toInt())

    private fun docs() = synchronized(Store) {
        (Store.cols[path] ?: TreeMap()).mapNotNull { (id, d) ->
            val v = if (field == null) id else if (field in d) d[field] else return@mapNotNull null
            if (tests.all { it(v) }) v to QueryDocumentSnapshot(DocumentReference(firestore, "$path/$id"), d) else null
        }.sortedWith { a, b -> cmp(a.first, b.first) }.take(max).map { it.second }
    }

    fun get(): Task<QuerySnapshot> = docs().let { read(QuerySnapshot(it, diff(emptyList(), it))) }

    fun addSnapshotListener(m: MetadataChanges, l: EventListener<QuerySnapshot>): ListenerRegistration =
        Store.listen(Reg(firestore, path) { r -> val now = docs(); r.post(l, QuerySnapshot(now, diff(r.last, now))); r.last = now })
}

class CollectionReference internal constructor(fs: FirebaseFirestore, path: String) : Query(fs, path) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    // Stores data under a new random id.
    fun add(data: Any): Task<DocumentReference> {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val d = document((1..20).map { chars.random() }.joinToString(""))
        d.set(data)
        return Tasks.forResult(d)
    }
}

class WriteBatch internal constructor() {
    private val deletes = ArrayList<DocumentReference>()
    fun delete(d: DocumentReference) = apply { deletes += d }
    /**
     * Each delete is stored and announced on its own, so a listener can get one snapshot per
     * delete; Firestore applies a batch atomically, and listeners see it as one change.
     */
    fun commit(): Task<Void> = synchronized(Store) { deletes.forEach { it.delete() }; Tasks.forResult(null) }
}
