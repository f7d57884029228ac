/*
 * Holds build-variant switches: zip download stays enabled, and init ignores its arguments.
 */
package com.elsario.zoomrx

object BuildVariantHandler{

    const val disableZipDownload = false

    fun init(vararg arg: Any){}
}
