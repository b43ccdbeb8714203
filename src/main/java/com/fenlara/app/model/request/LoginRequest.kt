/*
 * Login body that carries one "id". Default Gson omits it when null.
 */
package com.fenlara.app.model.request

import com.google.gson.annotations.SerializedName

data class LoginRequest(@SerializedName("id") var id: String?)
