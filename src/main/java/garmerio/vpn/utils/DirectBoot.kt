package garmerio.vpn.utils

import garmerio.vpn.App
import garmerio.vpn.database.Profile
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Keeps a copy of the current profile in device-protected storage, so that the engine can start
 * before the user unlocks the device after a boot.
 */
object DirectBoot {
    private val file get() = File(App.deviceStorage.noBackupFilesDir, "directBootProfile")

    fun getDeviceProfile(): Profile? = try {
        ObjectInputStream(file.inputStream()).use { it.readObject() as? Profile }
    } catch (e: IOException) {
        null
    }

    /** Writes the current profile, or removes the copy when there is none. */
    fun update(profile: Profile? = App.currentProfile) {
        if (profile == null) file.delete()
        else ObjectOutputStream(file.outputStream()).use { it.writeObject(profile) }
    }
}
