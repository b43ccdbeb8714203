/*
 * Mutable Float settings, each with a default, so SettingModel() gives a complete set that callers
 * can then change field by field.
 */
package com.fenlara.app.pojoClasses

data class SettingModel(
    var peripheralData: Float = 0.0F,
    var filteredRssi: Float = -67.00F,
    var processNoiceR: Float = 0.008F,
    var mesumermentNoiseQ: Float = 1F,
    var statreVectorA: Float = 1F,
    var controlVectorB: Float = 1F,
    var measuremnetNoiceC: Float = 1F,
    var rssiDefault: Float = -66F,
    var txDefault: Float = -56F
)
