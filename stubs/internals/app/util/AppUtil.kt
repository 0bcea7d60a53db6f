/*
 * Stand-ins next to BasePlayerController and SharedFactory, from Play services measurement: the
 * flag lambda interface (ValueSupplier), the flag registry (FlagRegistry), the service host
 * interface (ServiceHost), the container whose component must exist (ServiceContainer), that
 * component (ServiceComponent) and the service log (ServiceLog).
 */
package app.util

import android.content.Context
import hints.HintSource
import stats.Recorder

interface ValueSupplier { fun getFlagValue(): Any? }

class FlagRegistry {
    companion object {
        @JvmField val flags: List<Any?> = listOf(
            "measurement.upload.max_events_per_bundle",
            "measurement.rb.attribution.uuid_generation",
            "measurement.rb.attribution.service.trigger_uris_high_priority",
            "measurement.ad_id_cache_time"
        )
    }
}

interface ServiceHost {
    fun getComponent(): ServiceComponent
    fun getContext(): Context
    fun getLog(): ServiceLog
    fun getHintSource(): HintSource
    fun getRecorder(): Recorder
}

class ServiceContainer(@JvmField val component: ServiceComponent?) {
    companion object {
        @JvmStatic
        fun checkInitialized(component: ServiceComponent?) {
            checkNotNull(component) { "Component not created" }
        }
    }
}

open class ServiceComponent {
    @JvmField @Volatile var released = false

    fun release() {
        released = true
    }
}

class ServiceLog
