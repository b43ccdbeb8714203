/*
 * Immutable login result; implementing Serializable lets the whole record go through Java object
 * serialization.
 */
package com.fenlara.app.pojoClasses

import java.io.Serializable

data class LoginData(

    val name: String,
    val email: String,
    val deviceId: String,
    val minorBit: Int,
    val uuid: String,
    val majorBit: Int,
    val createdAt: String,
    val updatedAt: String,
    val id: String
):Serializable
