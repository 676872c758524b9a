package com.pelriren.stubs

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN (Robolectric tests and the start only, never the app): a UnifiedPush distributor app
 * and its push server. [install] makes the package manager list it as a receiver of
 * org.unifiedpush.android.distributor.REGISTER and listens for REGISTER/UNREGISTER: a REGISTER is
 * answered with NEW_ENDPOINT (token echoed, endpoint https://push.example/up/<id> on
 * [StandInServers]); a POST to that endpoint (what [LaneStandIn.push] does) becomes a MESSAGE
 * broadcast to the registered app, posted on the main looper; UNREGISTER drops the endpoint and
 * answers UNREGISTERED. Its answers come [ANSWER_DELAY_MS] later, as another app's would, not
 * within the delivery of the request.
 */
object DistributorStandIn {
    const val PACKAGE = "org.unifiedpush.distributor.standin"
    const val LABEL = "Push distributor (stand-in)"
    private const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    private const val UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
    private const val ANSWER_DELAY_MS = 100L

    // endpoint id → [application package, token]
    private val endpoints get() = StandInServers.held("push.endpoints") { ConcurrentHashMap<String, List<String>>() }

    /** Installs the distributor into this Robolectric app (call once per test, before the app looks for distributors). */
    fun install(context: Context) {
        val app = context.applicationContext
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = PACKAGE; nonLocalizedLabel = LABEL }
        pm.installPackage(PackageInfo().apply { packageName = PACKAGE; applicationInfo = info })
        val receiver = ActivityInfo().apply { packageName = PACKAGE; name = "$PACKAGE.Register"; applicationInfo = info; exported = true }
        pm.addOrUpdateReceiver(receiver)
        pm.addIntentFilterForReceiver(ComponentName(PACKAGE, receiver.name), IntentFilter(REGISTER))
        val main = Handler(Looper.getMainLooper())
        fun answer(intent: Intent) = main.postDelayed({ app.sendBroadcast(intent) }, ANSWER_DELAY_MS)
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.`package` != PACKAGE) return
                val application = intent.getStringExtra("application") ?: return
                val token = intent.getStringExtra("token") ?: return
                if (intent.action == UNREGISTER) {
                    endpoints.values.removeIf { it == listOf(application, token) }
                    answer(to(application, "UNREGISTERED", token))
                    return
                }
                val id = endpoints.entries.firstOrNull { it.value == listOf(application, token) }?.key
                    ?: ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
                endpoints[id] = listOf(application, token)
                answer(to(application, "NEW_ENDPOINT", token).putExtra("endpoint", "https://push.example/up/$id"))
            }
        }, IntentFilter(REGISTER).apply { addAction(UNREGISTER) }, Context.RECEIVER_EXPORTED)
        StandInServers.route("push.example", "/up/") { ex ->
            val target = endpoints[ex.requestURI.path.removePrefix("/up/")]
            val bytes = ex.requestBody.use { it.readBytes() }
            if (ex.requestMethod != "POST" || target == null) ex.reply(404, "no such endpoint")
            else {
                main.post { app.sendBroadcast(to(target[0], "MESSAGE", target[1]).putExtra("bytes", bytes)) }
                ex.reply(201, "")
            }
        }
    }

    private fun to(application: String, action: String, token: String) =
        Intent("org.unifiedpush.android.connector.$action").setPackage(application).putExtra("token", token)
}
