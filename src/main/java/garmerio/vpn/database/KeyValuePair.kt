/*
 * Stores one typed setting as a Room row. Each put sets valueType and encodes the value into
 * bytes; each get decodes only when valueType matches and otherwise gives null. Booleans take one
 * byte, longs eight big-endian bytes and strings their UTF-8 bytes. String sets hold a count
 * followed by length-prefixed items written through DataOutputStream. KeyValuePairDao reads and
 * writes these rows by key.
 */
package garmerio.vpn.database

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * One setting: its key, the type it was stored as and the value's bytes. A read in another type
 * than the stored one gives null.
 */
@Entity
class KeyValuePair() {
    companion object {
        const val TYPE_UNINITIALIZED = 0
        const val TYPE_BOOLEAN = 1
        const val TYPE_LONG = 2
        const val TYPE_STRING = 3
        const val TYPE_STRING_SET = 4
    }

    @Dao
    interface KeyValuePairDao {
        @Query("SELECT * FROM `KeyValuePair` WHERE `key` = :key")
        fun get(key: String): KeyValuePair?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(value: KeyValuePair): Long

        @Query("DELETE FROM `KeyValuePair` WHERE `key` = :key")
        fun delete(key: String): Int
    }

    @PrimaryKey
    var key: String = ""
    var valueType: Int = TYPE_UNINITIALIZED
    /**
     * Empty until a put runs; a fresh pair with TYPE_UNINITIALIZED gives null from every getter.
     */
    var value: ByteArray = ByteArray(0)

    constructor(key: String) : this() {
        this.key = key
    }

    /**
     * Any nonzero first byte reads as true.
     */
    fun getBoolean(): Boolean? = if (valueType == TYPE_BOOLEAN) ByteBuffer.wrap(value).get() != 0.toByte() else null

    /**
     * ByteBuffer is big-endian by default, matching putLong: 1L is stored as seven zero bytes and
     * then 0x01.
     */
    fun getLong(): Long? = if (valueType == TYPE_LONG) ByteBuffer.wrap(value).long else null

    fun getString(): String? = if (valueType == TYPE_STRING) String(value, Charsets.UTF_8) else null

    fun getStringSet(): Set<String>? {
        if (valueType != TYPE_STRING_SET) return null
        val input = DataInputStream(ByteArrayInputStream(value))
        val result = HashSet<String>()
        // The first four bytes give the count, then that many readUTF entries. A set of "a" and
        // "bc" is 00 00 00 02, then 00 01 'a', then 00 02 'b' 'c'. The HashSet does not keep the
        // written order.
        repeat(input.readInt()) { result.add(input.readUTF()) }
        return result
    }

    fun putBoolean(value: Boolean): KeyValuePair {
        valueType = TYPE_BOOLEAN
        this.value = ByteBuffer.allocate(1).put((if (value) 1 else 0).toByte()).array()
        return this
    }

    fun putLong(value: Long): KeyValuePair {
        valueType = TYPE_LONG
        this.value = ByteBuffer.allocate(8).putLong(value).array()
        return this
    }

    fun putString(value: String): KeyValuePair {
        valueType = TYPE_STRING
        this.value = value.toByteArray(Charsets.UTF_8)
        return this
    }

    fun putStringSet(value: Set<String>): KeyValuePair {
        valueType = TYPE_STRING_SET
        val bytes = ByteArrayOutputStream()
        val output = DataOutputStream(bytes)
        output.writeInt(value.size)
        // writeUTF throws UTFDataFormatException for an item whose encoding exceeds 65535 bytes.
        for (item in value) output.writeUTF(item)
        output.flush()
        this.value = bytes.toByteArray()
        return this
    }
}
