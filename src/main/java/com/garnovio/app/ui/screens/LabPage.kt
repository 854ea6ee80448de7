package com.garnovio.app.ui.screens

/**
 * Each page's title holds the text shown for that page.
 */
internal enum class LabPage(val title: String) { MENU("实验室"), KEYS("密钥库"), READ("读卡"), DATA("数据") }
