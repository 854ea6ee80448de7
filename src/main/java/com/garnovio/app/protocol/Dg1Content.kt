package com.garnovio.app.protocol

/** DG1 的内容：结构化 MRZ 或原始文本。 */
sealed interface Dg1Content {
    /** MRZ 已解出来——直接拿到结构化字段。 */
    data class Mrz(val document: MrzDocument) : Dg1Content

    /** DG1 里有 MRZ 文本但解析不出结构化字段。 */
    data class Raw(val text: String) : Dg1Content
}
