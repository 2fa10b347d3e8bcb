package garmerio.vpn.database

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import java.io.Serializable

/**
 * One server the user can connect to, as saved from the server list. Column names and order are
 * the ones ProfileDao binds.
 */
@Entity
class Profile : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var name: String? = null
    /** Key of the server in the server list ("lo"). */
    var hostKey: String? = null
    var hostIcon: String? = null
    var signalLevel: Int? = null
    var host: String? = null
    var remotePort: Int = 0
    var password: String? = null
    var method: String? = null
    /** Country code of the server. */
    var cc: String? = null
    var route: String? = null
    var remoteDns: String? = null
    var proxyApps: Boolean = false
    var bypass: Boolean = false
    var udpdns: Boolean = false
    var ipv6: Boolean = false
    /** Package names of the per-app list. */
    var individual: String? = null
    var tx: Long = 0
    var rx: Long = 0
    var userOrder: Long = 0
    var plugin: String? = null
    var pingTimeout: Int = 0

    @Dao
    interface ProfileDao {
        @Insert
        fun insert(value: Profile): Long

        @Update
        fun update(value: Profile): Int

        @Query("DELETE FROM `Profile`")
        fun deleteAll(): Int

        @Query("SELECT * FROM `Profile` WHERE `id` = :id")
        fun getById(id: Long): Profile?

        @Query("SELECT MAX(`userOrder`) + 1 FROM `Profile`")
        fun getMaxUserOrder(): Long?
    }
}
