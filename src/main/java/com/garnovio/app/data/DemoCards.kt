package com.garnovio.app.data

private const val BANK_WARNING = "银行卡的账户余额、完整账单和发卡行名称不会存储在芯片中；BIN 识别结果来自内置离线库，仅供参考。"

private const val DEMO_WARNING = "演示数据：用于展示界面与读取结果，不是真实卡片。"
