package com.capacitorjs.plugins.qpon

import java.io.Serializable

/**
 * Status bar param
 */
data class StatusBarParam(
    val immersive: Boolean? = null,
    val backgroundColor: String? = null

): Serializable
