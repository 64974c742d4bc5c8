// Stand-in for Firebase Remote Config, which is a Google server and SDK that the registries do not
// serve. `server` holds the values the server would publish (none by default); a fetch that the
// fetch interval allows activates them, and getters read the activated values.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    val server = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var lastFetchMillis: Long? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Completes with true when newly fetched values were activated. */
    fun fetchAndActivate(): Task<Boolean> {
        val now = System.currentTimeMillis()
        val last = lastFetchMillis
        if (last != null && now - last < settings.minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(false)
        }
        lastFetchMillis = now
        val changed = active != server
        active.clear()
        active.putAll(server)
        return Tasks.forResult(changed)
    }

    /**
     * Unlike Firebase, which also reads "t" as true, this stub does not.
     */
    fun getBoolean(key: String): Boolean = active[key]?.lowercase() in setOf("true", "1", "yes", "y", "on")

    companion object {
        val instance by lazy { FirebaseRemoteConfig() }
    }
}
