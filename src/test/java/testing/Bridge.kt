/*
 * Test doubles for the React Native bridge. RecordingPromise keeps how a native method settled its
 * promise, and RecordingReactContext collects the events native code emits. waitUntil polls a
 * condition while draining the main looper, and RecordingPromise.await relies on it.
 */
package testing

import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.util.Collections
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * What JS would hand a @ReactMethod: records how the promise was settled.
 */
class RecordingPromise : Promise {
    /**
     * The fields are volatile because modules settle from their own threads while the test thread
     * polls.
     */
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String?, message: String?) = settle(null, code, message)
    override fun reject(code: String?, throwable: Throwable?) = settle(null, code, throwable?.message)
    /**
     * Every reject keeps only a code and a message, the given one or else the throwable's;
     * userInfo is dropped.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, code, message)
    override fun reject(throwable: Throwable) = settle(null, null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(null, code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, message)
    @Deprecated("as in Promise")
    override fun reject(message: String) = settle(null, null, message)

    private fun settle(value: Any?, code: String?, message: String?) {
        this.value = value
        this.code = code
        this.message = message
        // settled is written last, so a thread that reads it as true also sees value, code and
        // message.
        settled = true
    }

    /** Waits (running the main looper) until JS would have heard back. */
    fun await(): RecordingPromise {
        waitUntil("promise settled") { settled }
        return this
    }
}

/**
 * The bridge's part of a React context: JS modules that record what native code emits.
 */
class RecordingReactContext(base: Context) : ReactApplicationContext(base) {
    /**
     * Synchronised because events arrive from service threads while the test reads them.
     */
    val emitted: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

    /**
     * Always reports an active instance, so code that checks it before emitting goes ahead.
     */
    override fun hasActiveReactInstance(): Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") emitted.add(args[0] as String to args.getOrNull(1))
            null
        } as T

    /**
     * Copying under the list's lock keeps an emit from another thread from breaking the iteration.
     */
    fun emittedNames(): List<String> = synchronized(emitted) { emitted.map { it.first } }
}

/** Polls the condition for up to timeoutMs, running the main looper between polls. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before the first idle, so an already-true condition returns at
    // once; it always runs on the calling thread.
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Idling runs posted main-thread work, since the callbacks the condition waits on may be
        // posted there.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
