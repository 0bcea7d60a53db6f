/*
 * Stand-in for ReLinker's ApkLibraryInstaller, for its ZipFileInZipEntry: the open APK and the
 * library's entry in it (R8 merged it into a holder with a kind).
 */
package com.getkeepsafe.relinker

class ApkLibraryInstaller {
    class ZipFileInZipEntry(@JvmField val kind: Int) {
        @JvmField var zipFile: Any? = null
        @JvmField var zipEntry: Any? = null
    }
}
