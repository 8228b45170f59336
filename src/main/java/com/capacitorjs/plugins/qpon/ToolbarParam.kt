/*
 * Four optional toolbar display flags, each null when unset; the class is Serializable so Java
 * serialization can write it.
 */
package com.capacitorjs.plugins.qpon

import java.io.Serializable

data class ToolbarParam(
    val displayToolbar: Boolean? = null,
    val displayShare: Boolean? = null,
    val displayCollection: Boolean? = null,
    val displayMore: Boolean? = null
) : Serializable
