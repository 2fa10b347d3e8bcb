package garmerio.vpn.utils

import android.content.Context
import android.text.TextUtils
import java.util.regex.Pattern

object VirtualChecker {
    private const val TAG = "CheckVirtual"


    fun extractPackageName(privateFilePath: String): String? {
        var packageName: String? = null

        val p = Pattern.compile("^/data/user/[0-9]+/(.*?)/")
        val m = p.matcher(privateFilePath)

        while (m.find()) {
            packageName = m.group(1)
        }

        // Fall back to the legacy /data/data/<package>/ layout
        if (TextUtils.isEmpty(packageName)) {
            val p2 = Pattern.compile("^/data/data/(.*?)/")
            val m2 = p2.matcher(privateFilePath)
            while (m2.find()) {
                packageName = m2.group(1)
            }

        }

        return packageName
    }

    fun isVirtualEnvironment(context: Context): Boolean {
        val privateFilePath = context.filesDir.absolutePath
        val expectedPackageName = extractPackageName(privateFilePath)
        return if (TextUtils.isEmpty(expectedPackageName)) {
            false
        } else expectedPackageName != context.packageName

    }
}
