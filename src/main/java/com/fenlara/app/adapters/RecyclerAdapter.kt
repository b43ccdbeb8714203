/*
 * Shows one row per beacon in the list given to setBeacon. Each bind smooths that beacon's RSSI
 * with a one-dimensional Kalman filter and colours the user image border by comparing the smoothed
 * value to a threshold. The filter state in x and cov is shared by all rows and kept across binds,
 * so each result depends on the order in which rows were bound before it.
 */
package com.fenlara.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenlara.app.R
import com.fenlara.app.app.getPref
import com.fenlara.app.pojoClasses.LoginData
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import kotlinx.android.synthetic.main.recycle_item.view.*
import java.text.DecimalFormat
import java.util.ArrayList
import org.altbeacon.beacon.Beacon

class RecyclerAdapter : RecyclerView.Adapter<RecyclerAdapter.ViewHolder>() {
    /**
     * Current filter estimate; 0 means not yet seeded, so the next call starts the filter.
     */
    var   x = 0.0f
    /**
     * Error covariance of the estimate, updated together with x.
     */
    var  cov = 0f
    lateinit var  finalbeacon: ArrayList<Beacon>
    lateinit var  cntxt: Context
    lateinit var colrs: String
     //////// getting data from settings
    private val model: SettingModel? by lazy {
        Gson().fromJson<SettingModel>(getPref().getData(Constant.settingData, ""), SettingModel::class.java)
    }
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    lateinit var contacts: ArrayList<LoginData>
    lateinit var names: ArrayList<String>
    lateinit var dists: ArrayList<String>
    lateinit var beacons: ArrayList<Beacon>
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.recycle_item, parent, false)
        )
    }


    fun setData(
        contact: ArrayList<LoginData>,
        name: ArrayList<String>,
        dist: ArrayList<String>,
        beacon: ArrayList<Beacon>,
        color: String,
        context: Context
    ) {
        contacts = contact
        names = name
        dists = dist
        beacons = beacon
        colrs = color
        cntxt = context
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val df = DecimalFormat("#.#####")
        // Shows up to five decimals, e.g. -68.123456 becomes "-68.12346".
        // One filter step per bind: the label and the check below use the same value
        val filtered = calculate_custom(finalbeacon[position].rssi.toFloat())
        holder.itemView.filtered_rssi.text = "R: "+finalbeacon[position].rssi.toString()+",\n"+"FR: "+df.format(filtered)
        // Uses the stored filteredRssi threshold when settings exist, otherwise -66: a smoothed
        // -60 gets the immediate colour, and -70 gets the far colour.
        if (model != null)
            if (filtered > model!!.filteredRssi)
                holder.itemView.userimg.borderColor = holder.itemView.context.resources.getColor(R.color.immediatecolor)
            else
                holder.itemView.userimg.borderColor = holder.itemView.context.resources.getColor(R.color.farcolor)
         else
                if (filtered > -66.0f)
                    holder.itemView.userimg.borderColor = holder.itemView.context.resources.getColor(R.color.immediatecolor)
                else
                    holder.itemView.userimg.borderColor = holder.itemView.context.resources.getColor(R.color.farcolor)


    }

    override fun getItemCount(): Int {
        // setBeacon must run before the RecyclerView asks for a count, or the lateinit list
        // throws.
        return finalbeacon.size
    }

    fun setBeacon(b: ArrayList<Beacon>) {
        finalbeacon = b
    }



    // Kalman filter smoothing of the RSSI value, using the saved settings
    fun calculate_custom(rssi:Float):Float{

        // Settings are read again on every call, with a default SettingModel when nothing is
        // stored.
        val model = if (Gson().fromJson<SettingModel>(getPref().getData(Constant.settingData,""),SettingModel::class.java) == null) SettingModel()
        else Gson().fromJson<SettingModel>(getPref().getData(Constant.settingData,""),SettingModel::class.java)
        if(x==0.0f){
            // Seeds the filter: with C = 1 and Q = 1, an RSSI of -70 gives x = -70 and cov = 1.
            x=(1f/ model.measuremnetNoiceC)*rssi

            cov=(1f/ model.measuremnetNoiceC)* model.mesumermentNoiseQ* (1f/ model.measuremnetNoiceC)
            return x

        }else{
            // The control term is multiplied by 0, so the prediction is just A times x.
            var predictedx=model.statreVectorA*x+(model.controlVectorB*(0))

            var predictedcov= model.statreVectorA*cov* model.statreVectorA + model.processNoiceR
            // Kalman gain K = C·P / (C·P·C + Q).
            var  k=model.measuremnetNoiceC*predictedcov*(1f/( model.measuremnetNoiceC *predictedcov* model.measuremnetNoiceC+model.mesumermentNoiseQ))

            // With A = 1, C = 1, x = -70, predicted P = 1 and Q = 1, K is 0.5, so a reading of -60
            // moves x to -65.
            x= predictedx+k*(rssi-( model.measuremnetNoiceC*predictedx))
            cov= predictedcov- ( k* model.measuremnetNoiceC*predictedcov )
            return x
        }

    }

}
