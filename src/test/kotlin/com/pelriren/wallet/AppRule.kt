package com.pelriren.wallet

import android.content.Context
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.pelriren.stubs.FakeAndroidKeyStore
import com.pelriren.wallet.ui.tai.TaiTurnOnStore
import com.pelriren.wallet.ui.tai.worker.WorkerModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import javax.crypto.spec.SecretKeySpec
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Runs before MainActivity starts: the key-store stand-in is installed, the app starts as a new
 * process ([newProcess]), [setUp] may lay files on disk, and WorkManager starts. With [kept], the app's files and keys come from
 * that folder and go back to it afterwards, so a later start finds the same wallet.
 */
class AppRule(private val kept: File? = null, private val setUp: (Context) -> Unit = {}) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        FakeAndroidKeyStore.install()
        FakeAndroidKeyStore.reset()
        newProcess()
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

}

private val DATA_STORE_HOLDERS = listOf("MainActivityKt", "ui.tai.TaiConsentKt", "ui.tai.TaiRoutePickStoreKt", "ui.tai.TaiWelcomeAllowanceKt")
    .map { "com.pelriren.wallet.$it" }

/**
 * What a new process of the app would not hold goes: the process-wide Root (its scope stopped), each
 * preferences file's DataStore (the next one reads the file anew), a half-done turn-on's payload and
 * the money-steps latch.
 */
fun newProcess() {
    val instance = Root::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as Root?)?.let { (field(it, "scope").get(it) as CoroutineScope).cancel() }
    instance.set(null, null)
    for (holder in DATA_STORE_HOLDERS) {
        Class.forName(holder).declaredFields.filter { it.name.endsWith("\$delegate") }.forEach { f ->
            val delegate = f.apply { isAccessible = true }.get(null)
            val scope = field(delegate, "scope")
            // Not joined: its coroutines may wait for this (main) thread.
            (scope.get(delegate) as CoroutineScope).cancel()
            scope.set(delegate, CoroutineScope(Dispatchers.IO + SupervisorJob()))
            field(delegate, "INSTANCE").set(delegate, null)
        }
    }
    TaiTurnOnStore.clear()
    WorkerModel.resetMoneyLatchForTesting()
}

private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
