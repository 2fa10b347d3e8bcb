/*
 * Reports whether the app's private files directory sits under a different package name than the
 * running context, by parsing the package name from the path.
 */
package garmerio.vpn.utils

import android.content.Context
import android.text.TextUtils
import java.util.regex.Pattern

object VirtualChecker {
    private const val TAG = "CheckVirtual"


    fun extractPackageName(privateFilePath: String): String? {
        var packageName: String? = null

        // The lazy group stops at the first slash, so "/data/user/0/com.example/files" yields
        // "com.example"; the ^ anchor allows at most one match.
        val p = Pattern.compile("^/data/user/[0-9]+/(.*?)/")
        val m = p.matcher(privateFilePath)

        while (m.find()) {
            packageName = m.group(1)
        }

        // Fall back to the legacy /data/data/<package>/ layout
        if (TextUtils.isEmpty(packageName)) {
            val legacyPattern = Pattern.compile("^/data/data/(.*?)/")
            val legacyMatcher = legacyPattern.matcher(privateFilePath)
            while (legacyMatcher.find()) {
                packageName = legacyMatcher.group(1)
            }

        }

        return packageName
    }

    fun isVirtualEnvironment(context: Context): Boolean {
        val privateFilePath = context.filesDir.absolutePath
        val expectedPackageName = extractPackageName(privateFilePath)
        // Paths matching neither layout give null and count as not virtual.
        return if (TextUtils.isEmpty(expectedPackageName)) {
            false
        } else expectedPackageName != context.packageName

    }
}
