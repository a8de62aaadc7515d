/*
 * Stand-in for Android's APK signature reading, which Robolectric lacks: Robolectric's own parse
 * of the archive, plus, when signatures are asked for, the certificates that the JDK's jar
 * verification finds on AndroidManifest.xml (v1 signing). Registered in robolectric.properties.
 */
package com.fenrinia.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.util.jar.JarFile

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSignatures : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, 0)?.apply {
            if (flags and PackageManager.GET_SIGNATURES != 0) signatures = JarFile(archiveFilePath, true).use { jar ->
                val manifest = jar.getJarEntry("AndroidManifest.xml")
                jar.getInputStream(manifest).use { it.readBytes() }
                manifest.codeSigners?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toTypedArray()
            }
        }

    companion object {
        /** Records the installed app as signed like the given APK, as a release install would be. */
        fun installSignedLike(pm: PackageManager, packageName: String, apk: String) {
            shadowOf(pm).getInternalMutablePackageInfo(packageName).signatures =
                pm.getPackageArchiveInfo(apk, PackageManager.GET_SIGNATURES)!!.signatures
        }
    }
}
