/*
 * Names each stage of a card read, including the idle, done and error states.
 */
package com.garnovio.app.model

/** 当前读取阶段。 */
enum class ReadStage {
    IDLE,
    /** 系统 NFC 开关为关。 */
    NFC_OFF,
    /** 等待卡片靠近。 */
    WAITING,
    CONNECTING,
    IDENTIFYING,
    READING_TRANSIT,
    READING_PAYMENT,
    READING_DOCUMENT,
    PARSING,
    DONE,
    ERROR,
}
