/*
 * Binds rows of the app's RecyclerView adapters under Robolectric and checks their labels and
 * border colours. bind inflates a holder into a throwaway FrameLayout and binds one position, and
 * border and text read the bound row. The border is the immediate or the far colour, depending on
 * how the filtered RSSI compares with a threshold; the threshold is a default or comes from
 * settings JSON written with storeEncoded.
 */
package com.fenlara.app

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.fenlara.app.adapters.BeaconsAdapter
import com.fenlara.app.adapters.MacAdapter
import com.fenlara.app.adapters.RecyclerAdapter
import com.fenlara.app.adapters.SelectedItemListener
import com.fenlara.app.pojoClasses.AllUserData
import com.fenlara.app.pojoClasses.SettingModel
import com.fenlara.app.utils.Constant
import com.google.gson.Gson
import com.kbeacon.kbeaconlib.KBAdvPackage.KBAdvPacketIBeacon
import de.hdodenhof.circleimageview.CircleImageView
import org.altbeacon.beacon.Beacon
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * Rows inflate under the app theme, and these two colours are what every border is compared
     * against.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val immediate = context.getColor(R.color.immediatecolor)
    private val far = context.getColor(R.color.farcolor)

    /**
     * Every adapter is asked for view type 0, and the FrameLayout serves only as the parent for
     * inflation and is never attached.
     */
    private fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.bind(position: Int = 0): VH =
        onCreateViewHolder(FrameLayout(context), 0).also { onBindViewHolder(it, position) }

    private fun RecyclerView.ViewHolder.border() = itemView.findViewById<CircleImageView>(R.id.userimg)!!.borderColor

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id)!!.text.toString()

    private fun altBeacon(rssi: Int) = Beacon.Builder().setId1("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")
        .setId2("1").setId3("11").setRssi(rssi).build()

    /**
     * Each call builds a new adapter holding one iBeacon packet at the given RSSI, with a listener
     * that ignores clicks.
     */
    private fun beaconsAdapter(rssi: Int, users: ArrayList<AllUserData>) = BeaconsAdapter().apply {
        setData(arrayListOf(KBAdvPacketIBeacon(rssi, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 11)), users, context,
            object : SelectedItemListener { override fun onItemClick(data: String) {} })
    }

    private fun user(name: String) = AllUserData(null, null, null, 1, 1, 11, name, null, null)

    @Test
    fun recyclerAdapterBordersAgainstTheDefaultOrStoredThreshold() {
        // -60 lies above the default threshold and -70 below it, so they border immediate and far.
        // On a first reading the label shows the raw and the filtered RSSI as equal.
        val near = RecyclerAdapter().apply { setBeacon(arrayListOf(altBeacon(-60))) }.bind()
        assertEquals(immediate, near.border())
        assertEquals("R: -60,\nFR: -60", near.text(R.id.filtered_rssi))
        assertEquals(far, RecyclerAdapter().apply { setBeacon(arrayListOf(altBeacon(-70))) }.bind().border())

        storeEncoded(Constant.settingData, Gson().toJson(SettingModel(filteredRssi = -75f)))
        // With a threshold of -75 stored, -70 now borders immediate while -80 still borders far.
        assertEquals(immediate, RecyclerAdapter().apply { setBeacon(arrayListOf(altBeacon(-70))) }.bind().border())
        assertEquals(far, RecyclerAdapter().apply { setBeacon(arrayListOf(altBeacon(-80))) }.bind().border())
    }

    @Test
    fun beaconsAdapterNamesAndBordersItsRows() {
        // The row takes its name from the user list. Its filtered label has no space after the
        // colon, unlike RecyclerAdapter's.
        val named = beaconsAdapter(-60, arrayListOf(user("Ben Okafor"))).bind()
        assertEquals("Ben Okafor", named.text(R.id.beacon_name))
        assertEquals("RSSI: -60", named.text(R.id.rssi))
        assertEquals("FR:-60", named.text(R.id.filtered_rssi))
        assertEquals(immediate, named.border())

        // With no user to name it the row shows N/A, as it also does below for a user whose name
        // is empty.
        val unnamed = beaconsAdapter(-70, arrayListOf()).bind()
        assertEquals("N/A", unnamed.text(R.id.beacon_name))
        assertEquals(far, unnamed.border())
        assertEquals("N/A", beaconsAdapter(-60, arrayListOf(user(""))).bind().text(R.id.beacon_name))

        storeEncoded(Constant.settingData, Gson().toJson(SettingModel(filteredRssi = -75f)))
        assertEquals(immediate, beaconsAdapter(-70, arrayListOf()).bind().border())
    }

    @Test
    fun eachBindTakesOneFilterStepForTheLabelAndTheBorder() {
        // The threshold -66 lies between the raw -70 and the filtered value, so the border shows
        // which of the two it follows.
        storeEncoded(Constant.settingData, Gson().toJson(SettingModel(filteredRssi = -66f)))
        val beacons = beaconsAdapter(-60, arrayListOf()).apply { bind() }
        beacons.setData(arrayListOf(KBAdvPacketIBeacon(-70, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 11)), arrayListOf(), context,
            object : SelectedItemListener { override fun onItemClick(data: String) {} })
        // Reusing the adapter keeps its filter. After -60, one step toward -70 gives -65.02,
        // rounded to two places here; that is above -66, so the border is immediate although -70
        // alone would be far.
        val row = beacons.bind()
        assertEquals("FR:-65.02", row.text(R.id.filtered_rssi))
        assertEquals(immediate, row.border())

        val recycler = RecyclerAdapter().apply { setBeacon(arrayListOf(altBeacon(-60))); bind() }
        recycler.setBeacon(arrayListOf(altBeacon(-70)))
        val recyclerRow = recycler.bind()
        // RecyclerAdapter takes the same filter step but prints it unrounded, -65.01992, after the
        // raw reading.
        assertEquals("R: -70,\nFR: -65.01992", recyclerRow.text(R.id.filtered_rssi))
        assertEquals(immediate, recyclerRow.border())
    }

    @Test
    fun macAdapterShowsEachMac() {
        // itemCount follows the list, and position 1 binds the second MAC.
        val adapter = MacAdapter().apply { list = arrayListOf("DD:33:0A:11:22:01", "DD:33:0A:11:22:02") }
        assertEquals(2, adapter.itemCount)
        assertEquals("DD:33:0A:11:22:02", adapter.bind(1).text(R.id.mac))
    }
}
