/*
 * Binds a list of iBeacon advertisement packets to rows, pairing each row by position with a user
 * record for its name and colouring the avatar border by a filtered RSSI. setData must run before
 * binding, because it supplies the packets, users and context that the bind step reads. Filtering
 * goes through calculate_custom, whose estimate and covariance live in the adapter fields x and
 * cov, so they carry over from one bound row to the next, whatever beacon that row shows.
 */
package com.fenlara.app.adapters

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.fenlara.app.R
import com.fenlara.app.app.getPref
import com.fenlara.app.pojoClasses.AllUserData
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketIBeacon
import de.hdodenhof.circleimageview.CircleImageView
import gurtek.mrgurtekbase.adapter.BaseAdapter
import java.text.DecimalFormat

private const val LOG_TAG = "LeDeviceListAdapter"

class BeaconsAdapter : BaseAdapter<String>(R.layout.recycle_item) {
    private var mDataSource = ArrayList<KBAdvPacketIBeacon>()
    private var users = ArrayList<AllUserData>()
    private var mContext: Context? = null
    lateinit var selectedItemListener: SelectedItemListener
    /**
     * Parsed once and then cached, so the border threshold keeps the settings seen at the first
     * bind, while calculate_custom rereads them on every call; it is null when nothing is stored.
     */
    private val model by lazy {
        val stored = getPref(this).mSharedPreferences.getString(getPref(this).encode(Constant.settingData), "default")
        val json = if (stored == "default") "" else getPref(this).decode(stored!!)
        Gson().fromJson(json, SettingModel::class.java)
    }

    fun setData(c: ArrayList<KBAdvPacketIBeacon>, userData: ArrayList<AllUserData>, ctx: Context, listener: SelectedItemListener) {
        mDataSource = c
        users = userData
        mContext = ctx
        selectedItemListener = listener
    }

    override fun onBindViewHolder(holder: IViewHolder, position: Int) {
        val beacon = mDataSource[position]

        // One filter step per bind: the check and the "FR:" label use the same value
        val filtered = calculate_custom(mDataSource[position].rssi.toFloat())
        if (model != null) {
            if (filtered > model!!.filteredRssi) {
                holder.itemView.findViewById<CircleImageView>(R.id.userimg).borderColor = holder.itemView.context.resources.getColor(R.color.immediatecolor)
            } else {
                holder.itemView.findViewById<CircleImageView>(R.id.userimg).borderColor = holder.itemView.context.resources.getColor(R.color.farcolor)
            }
        } else {
            // Without stored settings the cut-off is -66: a filtered -60 gets the immediate
            // colour, while -66 itself and -70 get the far colour.
            if (filtered > -66) {
                holder.itemView.findViewById<CircleImageView>(R.id.userimg).borderColor = holder.itemView.context.resources.getColor(R.color.immediatecolor)
            } else {
                holder.itemView.findViewById<CircleImageView>(R.id.userimg).borderColor = holder.itemView.context.resources.getColor(R.color.farcolor)
            }
        }

        // A non-empty user list is read at the row's position, so it needs an entry for every
        // packet; an empty list shows "N/A" on every row.
        if (users.size != 0) {
            if (users[position].name!!.isNotEmpty())
                holder.itemView.findViewById<AppCompatTextView>(R.id.beacon_name).text = users[position].name
            else
                holder.itemView.findViewById<AppCompatTextView>(R.id.beacon_name).text = "N/A"
        } else
            holder.itemView.findViewById<AppCompatTextView>(R.id.beacon_name).text = "N/A"


        val name = mContext!!.getString(R.string.BEACON_RSSI_VALUE) + beacon.rssi
        holder.itemView.findViewById<AppCompatTextView>(R.id.rssi).text = name
        // df keeps at most two decimals, so -63.4567 shows as FR:-63.46.
        holder.itemView.findViewById<AppCompatTextView>(R.id.filtered_rssi).text = "FR:" + df.format(filtered)

        holder.itemView.setOnClickListener {
        }
    }

    override fun getItemCount(): Int {
        return mDataSource.size
    }

    /**
     * An x of 0 means the filter is unseeded, so the next call starts from the reading instead of
     * predicting.
     */
    var x = 0.toFloat()
    var cov = 0.toFloat()

    // Kalman filter step over the RSSI readings, using the stored filter settings
    fun calculate_custom(rssi: Float): Float {
        val stored = getPref(this).mSharedPreferences.getString(getPref(this).encode(Constant.settingData), "default")
        val json = if (stored == "default") "" else getPref(this).decode(stored!!)
        val model = Gson().fromJson(json, SettingModel::class.java)
                ?: SettingModel()


        var currentState = 0f

        // Seeding: with C = 1, a first reading of -70 sets x to -70 and cov to Q.
        if (x == 0F) {
            x = (1 / model.measuremnetNoiceC) * rssi
            cov = (1 / model.measuremnetNoiceC) * model.mesumermentNoiseQ * (1 / model.measuremnetNoiceC)
            currentState = x
        } else {
            // The control term is multiplied by 0, so B never affects the prediction.
            currentState = (model.statreVectorA * x) + (model.controlVectorB * 0)
            val currentCov = (model.statreVectorA * cov * model.statreVectorA) + model.processNoiceR
            // With A = 1, C = 1, cov = 1, R = 0 and Q = 1, the gain is 0.5, and x then moves
            // halfway from -70 toward a reading of -60, ending at -65.
            val k = (model.measuremnetNoiceC * currentCov) * (1 / (model.measuremnetNoiceC * currentCov * model.measuremnetNoiceC + model.mesumermentNoiseQ))
            x = currentState + k * (rssi - model.measuremnetNoiceC * currentState)
            // Covariance shrinks by the factor (1 - k·C); in the example above it drops from 1 to
            // 0.5.
            cov = currentCov - k * model.measuremnetNoiceC * currentCov
            currentState = x
        }

        return currentState
    }

    val df: DecimalFormat = DecimalFormat("#.##")

}
