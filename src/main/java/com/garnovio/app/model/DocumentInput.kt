/*
 * Document number and birth and expiry date strings; kind defaults to AUTO.
 */
package com.garnovio.app.model

data class DocumentInput(
    val kind: DocumentKind = DocumentKind.AUTO,
    val documentNumber: String,
    val birthDate: String,
    val expiryDate: String
)
