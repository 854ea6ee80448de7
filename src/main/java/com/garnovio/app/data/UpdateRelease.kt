/*
 * Holds a parsed update manifest and derives the download URL and a de-duplication key for prompts
 * from its fields.
 */
package com.garnovio.app.data

/** 已解析的更新清单。 */
data class UpdateRelease(
    val channel: String,
    val versionName: String,
    val versionCode: Int,
    val file: String,
    val sizeBytes: Long?,
    val sha256: String?,
    val notes: List<String>,
    val source: UpdateSource,
    /** 构建身份；缺省 null，此时 [promptKey] 只由 versionCode 决定。 */
    val buildId: String? = null,
    /** 构建时刻；可空。 */
    val builtAt: Long? = null,
) {
    /**
     * Joins the base URL and file with exactly one slash: base "dl/" and file "/a.apk" give
     * "dl/a.apk". A null buildId leaves promptKey as "<versionCode>:".
     */
    val downloadUrl: String
        get() = source.baseUrl.trimEnd('/') + "/" + file.trimStart('/')

    /** 提示去重键：versionCode:buildId。 */
    val promptKey: String get() = "$versionCode:${buildId ?: ""}"
}
