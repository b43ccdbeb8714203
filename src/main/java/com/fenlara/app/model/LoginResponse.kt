/*
 * Maps a login reply's JSON onto a user record and a site record through Gson. Every property is
 * nullable or has a default, so keys missing from the reply leave null, or false for
 * requireConfirm. @Expose only matters if the Gson instance excludes unexposed fields.
 */
package com.fenlara.app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Either nested object may be null when the reply leaves it out, so callers must check both.
 */
data class LoginResponse(
    @Expose
    @SerializedName("user")
    var user: User? = null,
    @Expose
    @SerializedName("site")
    var site: Site? = null
) {

    /**
     * The JSON keys mix snake case ("internal_id", "auth_token") with camel case, so each property
     * maps only through its annotation.
     */
    class User(
        @Expose
        @SerializedName("id")
        var id: String? = null,
        @Expose
        @SerializedName("internal_id")
        var internalId: String? = null,
        @Expose
        @SerializedName("majorBit")
        var majorBit: Int? = null,
        @Expose
        @SerializedName("minorBit")
        var minorBit: Int? = null,
        @Expose
        @SerializedName("createdAt")
        var createdAt: String? = null,
        @Expose
        @SerializedName("updatedAt")
        var updatedAt: String? = null,
        @Expose
        @SerializedName("auth_token")
        var authToken: String? = null,
        )

    /**
     * requireConfirm is the only property that cannot be null.
     */
    class Site(
        @Expose
        @SerializedName("id")
        var id: Int? = null,
        @Expose
        @SerializedName("uuid")
        var uuid: String? = null,
        @Expose
        @SerializedName("site_name")
        var siteName: String? = null,
        @Expose
        @SerializedName("max_minor")
        var maxMinor: Int? = null,
        @Expose
        @SerializedName("site_code")
        var siteCode: String? = null,
        @Expose
        @SerializedName("imageUrl")
        var imageUrl: String? = null,
        @Expose
        @SerializedName("require_confirm")
        var requireConfirm: Boolean = false,
        @Expose
        @SerializedName("createdAt")
        var createdAt: String? = null,
        @Expose
        @SerializedName("updatedAt")
        var updatedAt: String? = null,
    )

}
