package garmerio.vpn.database

/**
 * Saves and looks up profiles in profile.db.
 */
class ProfileRepository private constructor(private val profileDao: Profile.ProfileDao) {
    companion object {
        val instance by lazy { ProfileRepository(PrivateDatabase.profileDao) }
    }

    /**
     * Stores the profile as a new row after every saved one; returns it with its new id, or null
     * when the insert failed.
     */
    fun add(profile: Profile): Profile? {
        profile.id = 0
        profile.userOrder = profileDao.getMaxUserOrder() ?: 0
        val id = profileDao.insert(profile)
        if (id <= 0) return null
        profile.id = id
        return profile
    }

    fun getProfile(id: Long): Profile? = profileDao.getById(id)

    fun update(profile: Profile) = profileDao.update(profile)
}
