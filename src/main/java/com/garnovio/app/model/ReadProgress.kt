/*
 * Pairs a read stage with a message that defaults to empty.
 */
package com.garnovio.app.model

data class ReadProgress(
    val stage: ReadStage,
    val message: String = ""
)
