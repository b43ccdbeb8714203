/*
 * Binds scanned KBeacon devices into rows that show the raw RSSI and a smoothed RSSI, and a tap on
 * a row opens ConnectActivity with that row's MAC. The smoothing in calculate_custom is a
 * one-dimensional Kalman-style update whose coefficients come from settings JSON read by
 * readSettingModel. calculate_custom works on the shared x and cov fields, so onBindViewHolder
 * loads a beacon's saved pair into them first and stores the result back afterwards.
 */
package com.fenlara.app.adapters

import android.content.Context
import android.content.Intent
import androidx.appcompat.widget.AppCompatTextView
import com.fenlara.app.R
import com.fenlara.app.activities.ConnectActivity
import com.fenlara.app.app.getPref
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.KBeacon
import gurtek.mrgurtekbase.adapter.BaseAdapter
import java.text.DecimalFormat

private const val LOG_TAG = "LeDeviceListAdapter"

class BeforeLoginAdapter: BaseAdapter<String>(R.layout.beforelogin_recycle_item) {

    private var mDataSource : ArrayList<KBeacon> = ArrayList()
    private var mContext: Context? = null
    var cov = 0f;
    /**
     * Filter estimate of the beacon being bound, kept between its binds in filterStates; 0
     * doubles as "no estimate yet", so the next reading re-seeds it.
     */
    var x = 0f;
    /** Each beacon's own estimate and covariance, by MAC, so rows do not share one filter. */
    private val filterStates = HashMap<String?, Pair<Float, Float>>()

    private val model: SettingModel? by lazy {
        readSettingModel()
    }
    val df = DecimalFormat("#.##")

    lateinit var selectedItemListener: SelectedItemListener

    /**
     * Must run before the first bind, because binding dereferences mContext; the list is kept by
     * reference, not copied.
     */
    fun setData(c: ArrayList<KBeacon>, ctx: Context,  listener: SelectedItemListener){
        this.mDataSource = c
        this.mContext = ctx
        selectedItemListener = listener
    }
    
    override fun onBindViewHolder(holder: IViewHolder, position: Int) {
        val beacon = mDataSource[position]
        val mac = "${mContext!!.getString(R.string.BEACON_MAC_ADDRESS)}${beacon.mac}"
        val rssi = "${mContext!!.getString(R.string.BEACON_RSSI_VALUE)}${beacon.rssi}"

        holder.itemView.findViewById<AppCompatTextView>(R.id.rssi).text = rssi

        // x and cov are this beacon's filter while its reading is filtered
        val (beaconX, beaconCov) = filterStates[beacon.mac] ?: Pair(0f, 0f)
        x = beaconX
        cov = beaconCov
        holder.itemView.findViewById<AppCompatTextView>(R.id.filtered_rssi).text =
            "FR:"+df.format(calculate_custom(beacon.rssi.toFloat() ))
        // Written back so the next bind of this MAC continues from the updated estimate instead of
        // re-seeding.
        filterStates[beacon.mac] = Pair(x, cov)

        holder.itemView.setOnClickListener {
            val intent = Intent(mContext, ConnectActivity::class.java)
            intent.putExtra("DEVICE_MAC_ADDRESS", beacon.mac)
            mContext!!.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return mDataSource.size
    }

    // Reads the stored settings JSON (encoded key, encoded value); an absent entry parses as null
    private fun readSettingModel(): SettingModel? {
        val pref = getPref()
        val stored = pref.mSharedPreferences.getString(pref.encode(Constant.settingData), "default")
        val json = if (stored == "default") "" else pref.decode(stored!!)
        return Gson().fromJson(json, SettingModel::class.java)
    }

    /**
     * Returns the new estimate and leaves it, with its covariance, in x and cov. Example with
     * measuremnetNoiceC=1, mesumermentNoiseQ=4, statreVectorA=1 and processNoiceR=1: a first
     * reading of -60 seeds x=-60 and cov=4. A next reading of -70 then gives pred_cov=5, a gain of
     * 5/9≈0.556, x≈-65.56 and cov≈2.22.
     */
    fun calculate_custom(rssi: Float): Float {
        // Settings are read again on every call; when none are stored, a default SettingModel
        // supplies the coefficients.
        val model: SettingModel = readSettingModel() ?: SettingModel()

        var KalmanGain = Float.NaN


        //initial guess
        if (x == 0F) {
            x = (1f / model.measuremnetNoiceC) * rssi
            cov = (1f / model.measuremnetNoiceC) * model.mesumermentNoiseQ * (1f / model.measuremnetNoiceC)
        } else {
            // The control term is multiplied by 0, so controlVectorB never changes the prediction.
            var pred_x = model.statreVectorA * x + model.controlVectorB  * 0

            var pred_cov = model.statreVectorA * cov * model.statreVectorA + model.processNoiceR

            KalmanGain =
                model.measuremnetNoiceC * pred_cov * (1 / (model.measuremnetNoiceC * pred_cov * model.measuremnetNoiceC + model.mesumermentNoiseQ))

            x = pred_x + (rssi  - model.measuremnetNoiceC * pred_x) * KalmanGain

            cov = pred_cov - KalmanGain * model.measuremnetNoiceC * pred_cov

        }

        return x
    }

}
