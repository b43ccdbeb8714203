/*
 * Wraps LoginData with a code and message; LoginData is also Serializable, so the nested object
 * serializes too.
 */
package com.fenlara.app.pojoClasses

import java.io.Serializable

data class LoginPojo(


    val code: String,
    val data: LoginData,
    val message: String
):Serializable
