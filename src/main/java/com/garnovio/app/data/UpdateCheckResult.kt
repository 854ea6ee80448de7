/*
 * Models the three outcomes of an update check: a release is available, the app is up to date
 * (with the latest release when one is known), or the check failed. Each outcome carries the
 * status of every update source.
 */
package com.garnovio.app.data

sealed interface UpdateCheckResult {
    data class Available(val release: UpdateRelease, val statuses: List<SourceStatus>) : UpdateCheckResult
    data class UpToDate(
        val currentCode: Int,
        val latest: UpdateRelease?,
        val statuses: List<SourceStatus>,
    ) : UpdateCheckResult
    /** 检查失败，附各更新源的状态。 */
    data class Failed(val statuses: List<SourceStatus>) : UpdateCheckResult
}
