/*
 * Response holding a code, a message and a list of LoginData, marked java.io.Serializable.
 */
package com.fenlara.app.pojoClasses

import java.io.Serializable

data class GetUsersPojo(
    val code: String,
    val data: ArrayList<LoginData>,
    val message: String
) : Serializable
