/*
 * Lists the fixed set of update sources, each pairing a display label with the address of its
 * version manifest and the root address of its site.
 */
package com.garnovio.app.data

/**
 * 应用更新源。
 *
 * [manifestUrl] 为该源的版本清单，[baseUrl] 为站点根。
 */
enum class UpdateSource(
    val label: String,
    val manifestUrl: String,
    val baseUrl: String,
) {
    SITE(
        label = "官网",
        manifestUrl = "https://updates.example/data/releases.json",
        baseUrl = "https://updates.example/",
    ),

    /**
     * As with the other two sources, the manifest address here is the base address followed by the
     * same data path.
     */
    GITHUB(
        label = "GitHub",
        manifestUrl = "https://raw.githubusercontent.com/example-user/example-repo/main/site/data/releases.json",
        baseUrl = "https://raw.githubusercontent.com/example-user/example-repo/main/site/",
    ),
    QSITE(
        label = "镜像",
        manifestUrl = "https://mirror.example/data/releases.json",
        baseUrl = "https://mirror.example/",
    ),
}
