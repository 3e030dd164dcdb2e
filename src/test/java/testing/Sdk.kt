package testing

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import android.util.Base64
import com.google.gson.Gson
import com.lanvelin.MTSSdkModule
import com.lanvelin.PlatformCoreosMtsSdkModule
import com.lanvelin.PlatformCoreosMtsSdkPackage
import com.lanvelin.mts.MTSService
import com.lanvelin.mts.TraceQueueProcessor
import com.lanvelin.mts.database.DBManager
import com.lanvelin.mts.geofencing.singleton.ContextHolder
import com.lanvelin.mts.geofencing.utils.GeofenceUtils
import com.lanvelin.mts.loader.MTSRegistrationLoader
import com.lanvelin.mts.loader.MqttLoader
import com.lanvelin.mts.loader.TraceLoader
import com.lanvelin.mts.model.config.ConfigData
import com.lanvelin.mts.model.config.InitRequest
import com.lanvelin.mts.model.config.StartRequest
import com.lanvelin.mts.model.registration.ApiData
import com.lanvelin.mts.network.NetworkClient
import com.lanvelin.mts.utils.MTSServicePrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The SDK keeps singletons in statics, which outlive one Robolectric test: each test starts from a
 * new app with these cleared, and joins the modules as MainApplication's package does.
 */
object Sdk {
    const val DEVICE = "dev-1"
    const val TRACK = "track-1"

    val app: Application get() = RuntimeEnvironment.getApplication()

    private val running = mutableMapOf<Class<*>, ServiceController<out Service>>()

    fun reset() {
        // Work a previous test left on the main looper (a late Room binding, say) ends here.
        runCatching { shadowOf(Looper.getMainLooper()).idle() }
        // Android ends the process's timers with it; here MTSService's TraceQueueProcessor outlives
        // the service, so it is stopped too.
        running.values.forEach { controller ->
            (controller.get() as? MTSService)?.let { service ->
                (MTSService::class.java.getDeclaredField("traceQueueProcessor").apply { isAccessible = true }
                    .get(service) as TraceQueueProcessor).stop()
            }
            runCatching { controller.destroy() }
        }
        running.clear()
        bindRoomInvalidationService()
        // The old database is dropped, not closed: closing unbinds Room's service, whose disconnect
        // Robolectric reports without a component name.
        setStatic(DBManager::class.java, "appDatabase", null)
        setStatic(MTSServicePrefs::class.java, "instance", null)
        setStatic(MqttLoader::class.java, "mqttLoader", null)
        setStatic(NetworkClient::class.java, "retrofit", null)
        setStatic(TraceLoader::class.java, "inProcess", false)
        setStatic(MTSRegistrationLoader::class.java, "inProgress", false)
        GeofenceUtils.hasDriverEnteredGeofence = false
        MTSSdkModule.reactContext = null
        ContextHolder.reactContext = null
    }

    /** The React context and the SDK module, created through the app's package. */
    fun module(): Pair<RecordingReactContext, PlatformCoreosMtsSdkModule> {
        val context = RecordingReactContext(app)
        val modules = PlatformCoreosMtsSdkPackage().createNativeModules(context)
        return context to modules.filterIsInstance<PlatformCoreosMtsSdkModule>().single()
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** A JWT whose exp claim lies the given seconds from now. */
    fun token(secondsFromNow: Long = 3600): String {
        val encode = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val exp = System.currentTimeMillis() / 1000 + secondsFromNow
        return encode("""{"alg":"none"}""") + "." + encode("""{"sub":"driver","exp":$exp}""") + ".sig"
    }

    fun initRequest(baseUrl: String, token: String = token(), config: ConfigData? = null) =
        InitRequest("driver-app", "1.2.6", DEVICE, baseUrl, "tenant-1", token, false).apply { configData = config }

    fun initJson(baseUrl: String, token: String = token(), config: ConfigData? = null): String =
        Gson().toJson(initRequest(baseUrl, token, config))

    fun startJson(token: String = token(), resetSequence: Boolean = true): String =
        Gson().toJson(StartRequest("dispatch-1", TRACK, resetSequence, token, 1L))

    fun apiData(certificate: String = "", endpoint: String = "localhost", port: String = "8883",
                rootCa: String = "", privateKey: String = "") =
        ApiData(DEVICE, "onboarded", rootCa, certificate, privateKey, endpoint, port, "v3")

    /** Stores the init data as MTSService's "init" does, with the device onboarded. */
    fun initialised(baseUrl: String, config: ConfigData? = null, apiData: ApiData = apiData()): MTSServicePrefs {
        DBManager.initDatabase(app)
        DBManager.insertOnboardingData(apiData)
        return MTSServicePrefs.getInstance(app).apply { initData = initRequest(baseUrl, config = config) }
    }

    /**
     * Delivers the next service start that the code asked Android for, as Android would: to the
     * running instance, or to a new one once the old one has stopped itself.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> runNextService(type: Class<T>): Pair<T, Intent> {
        val intent = checkNotNull(nextStartedService()) { "no service was started" }
        check(intent.component?.className == type.name) { "started ${intent.component} instead of $type" }
        running[type]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { running.remove(type)?.destroy() }
        val controller = running.getOrPut(type) { Robolectric.buildService(type, intent).create() } as ServiceController<T>
        return controller.withIntent(intent).startCommand(0, 1).get() to intent
    }

    /** Services that libraries start for their bindings (Room's invalidation, paho's MqttService). */
    private val bindings = setOf(MultiInstanceInvalidationService::class.java.name, "org.eclipse.paho.android.service.MqttService")

    /** The next service start, leaving out the libraries' bindings. */
    fun nextStartedService(): Intent? = peekNextStartedService()?.let { shadowOf(app).nextStartedService }

    fun peekNextStartedService(): Intent? {
        while (shadowOf(app).peekNextStartedService()?.component?.className in bindings) {
            shadowOf(app).nextStartedService
        }
        return shadowOf(app).peekNextStartedService()
    }

    /** Waits until the code has asked Android to start the given service; earlier starts are dropped. */
    fun awaitStart(type: Class<*>, timeoutMs: Long = 10_000) =
        waitUntil("${type.simpleName} started", timeoutMs) {
            while (peekNextStartedService()?.component?.className.let { it != null && it != type.name }) nextStartedService()
            peekNextStartedService() != null
        }

    /** DBManager enables multi-instance invalidation: Android would bind Room's service. */
    private fun bindRoomInvalidationService() {
        val intent = Intent(app, MultiInstanceInvalidationService::class.java)
        val binder = Robolectric.buildService(MultiInstanceInvalidationService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, MultiInstanceInvalidationService::class.java), binder)
    }

    private fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
