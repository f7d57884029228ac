/*
 * Runs through androidx App Startup with no prerequisite initializers, casting the context to
 * ZoomRxApp to initialize AudioUtil.
 */
package com.elsario.zoomrx.initializer

import android.content.Context
import androidx.startup.Initializer
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.voice.AudioUtil

class AudioUtilInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        AudioUtil.initialize(context as ZoomRxApp)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return ArrayList()
    }
}
