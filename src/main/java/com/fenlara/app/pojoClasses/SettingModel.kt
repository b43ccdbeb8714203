package com.fenlara.app.pojoClasses

/**
 * Every property has a default, so SettingModel() builds a complete, mutable starting
 * configuration.
 */
data class SettingModel(
    var PeripheralData: Float = 0.0F,
    var FilteredRssi: Float = -67.00F,
    var ProcessNoiceR: Float = 0.008F,
    var MesumermentNoiseQ: Float = 1F,
    var StatreVectorA: Float = 1F,
    var ControlVectorB: Float = 1F,
    var MeasuremnetNoiceC: Float = 1F,
    var RssiDefault: Float = -66F,
    var TxDefault: Float = -56F
)
