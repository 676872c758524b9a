package com.pelriren.wallet

import android.content.Context
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.pelriren.stubs.FakeAndroidKeyStore
import java.io.File
import javax.crypto.spec.SecretKeySpec
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Runs before MainActivity starts: the key-store stand-in is installed, the process-wide Root is
 * forgotten, [setUp] may lay files on disk, and WorkManager starts. With [kept], the app's files and keys come from
 * that folder and go back to it afterwards, so a later start finds the same wallet.
 */
class AppRule(private val kept: File? = null, private val setUp: (Context) -> Unit = {}) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        FakeAndroidKeyStore.install()
        FakeAndroidKeyStore.reset()
        Root::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Each DataStore is one per process; the ones over the previous test's files go.
        for (holder in DATA_STORE_HOLDERS) {
            Class.forName(holder).declaredFields.filter { it.name.endsWith("\$delegate") }.forEach { f ->
                val store = f.apply { isAccessible = true }.get(null)
                store.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(store, null)
            }
        }
        val files = kept?.resolve("files")
        if (files != null && files.isDirectory) {
            files.copyRecursively(context.filesDir, overwrite = true)
            kept.resolve("keys").listFiles()?.forEach {
                FakeAndroidKeyStore.keys[it.name] = SecretKeySpec(it.readBytes(), "AES") to java.util.Date()
            }
        }
        setUp(context)
        // WorkManager starts as the manifest's androidx.startup provider starts it; the one of the
        // previous test's application is forgotten first.
        for (f in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelriren.wallet.androidx-startup")
    }

    override fun after() {
        kept ?: return
        kept.deleteRecursively()
        context.filesDir.copyRecursively(kept.resolve("files"))
        kept.resolve("keys").mkdirs()
        FakeAndroidKeyStore.keys.forEach { (alias, key) -> kept.resolve("keys/$alias").writeBytes(key.first.encoded) }
    }

    private companion object {
        val DATA_STORE_HOLDERS = listOf("MainActivityKt", "ui.tai.TaiConsentKt", "ui.tai.TaiRoutePickStoreKt", "ui.tai.TaiWelcomeAllowanceKt")
            .map { "com.pelriren.wallet.$it" }
    }
}
