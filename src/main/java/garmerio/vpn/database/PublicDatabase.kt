package garmerio.vpn.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import garmerio.vpn.App

/**
 * config.db: the settings the engine needs, kept in device-protected storage so that they can be
 * read before the user unlocks the device.
 */
@Database(entities = [KeyValuePair::class], version = 1)
abstract class PublicDatabase : RoomDatabase() {
    companion object {
        private val instance by lazy {
            Room.databaseBuilder(App.deviceStorage, PublicDatabase::class.java, "config.db")
                    .allowMainThreadQueries()
                    .build()
        }

        val kvPairDao get() = instance.keyValuePairDao()
    }

    abstract fun keyValuePairDao(): KeyValuePair.KeyValuePairDao
}
