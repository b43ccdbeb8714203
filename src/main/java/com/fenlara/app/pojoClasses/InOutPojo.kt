/*
 * Serializable pair of intime and outtime strings, both empty by default.
 */
package com.fenlara.app.pojoClasses

import java.io.Serializable

data class InOutPojo(

    var intime: String = "",
    var outtime: String = "",
):Serializable
