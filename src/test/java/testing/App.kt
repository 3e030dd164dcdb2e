package testing

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.seltaria.driver.cache.AppPref
import com.seltaria.driver.in_app_update.InAppUpdater
import com.seltaria.driver.utils.SingletonHolderWithContext

/**
 * The app keeps singletons in statics, which outlive one Robolectric test.
 */
object App {
    fun reset() {
        val holder = SingletonHolderWithContext::class.java
        holder.getDeclaredField("instance").apply { isAccessible = true }.set(InAppUpdater, null)
        holder.getDeclaredField("creator").apply { isAccessible = true }.set(InAppUpdater, { c: Context -> InAppUpdater(c) })
        listOf("sharedPref", "editor").forEach {
            AppPref::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    /** What a Remote Config fetch would have activated (the stand-in has no server). */
    @Suppress("UNCHECKED_CAST")
    fun remoteConfig(key: String, value: Boolean) {
        val defaults = FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply { isAccessible = true }
            .get(FirebaseRemoteConfig.getInstance()) as MutableMap<String, String>
        defaults[key] = value.toString()
    }
}
