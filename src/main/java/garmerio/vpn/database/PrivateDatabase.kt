/*
 * Declares profile.db's Room schema and hands out its two DAOs. The database is built lazily from
 * App.context on first DAO use, so App.initialize must run first; queries may run on the main
 * thread.
 */
package garmerio.vpn.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import garmerio.vpn.App

/**
 * profile.db: the saved servers and the private settings.
 */
@Database(entities = [Profile::class, KeyValuePair::class], version = 1)
abstract class PrivateDatabase : RoomDatabase() {
    companion object {
        private val instance by lazy {
            Room.databaseBuilder(App.context, PrivateDatabase::class.java, "profile.db")
                    .allowMainThreadQueries()
                    .build()
        }

        val profileDao get() = instance.profileDao()
        val kvPairDao get() = instance.keyValuePairDao()
    }

    abstract fun profileDao(): Profile.ProfileDao
    abstract fun keyValuePairDao(): KeyValuePair.KeyValuePairDao
}
