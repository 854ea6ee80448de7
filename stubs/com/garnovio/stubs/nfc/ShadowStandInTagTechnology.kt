package com.garnovio.stubs.nfc

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.IOException

/**
 * Stands in for Robolectric's own BasicTagTechnology shadow, which fakes connect and close: this one
 * runs the framework's real connect and close, so they reach the tag's INfcTag ([StandInTag]).
 * Listed in robolectric.properties (`shadows=`).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
open class ShadowStandInTagTechnology {
    @field:RealObject
    private lateinit var realObject: Any

    @Implementation
    @Throws(IOException::class)
    protected fun connect() {
        reflector(BasicTagTechnologyReflector::class.java, realObject).connect()
    }

    @Implementation
    @Throws(IOException::class)
    protected fun close() {
        reflector(BasicTagTechnologyReflector::class.java, realObject).close()
    }

    /** The framework's own connect and close, called past the shadow. */
    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface BasicTagTechnologyReflector {
        @Direct
        @Throws(IOException::class)
        fun connect()

        @Direct
        @Throws(IOException::class)
        fun close()
    }
}

/**
 * Stands in for Robolectric's IsoDep shadow, which answers transceive from a canned queue: with no
 * methods of its own, IsoDep's real transceive, timeout and length calls reach the tag's INfcTag.
 */
@Implements(IsoDep::class)
class ShadowStandInIsoDep : ShadowStandInTagTechnology()
