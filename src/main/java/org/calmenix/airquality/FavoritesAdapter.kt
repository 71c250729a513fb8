package org.calmenix.airquality

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/****************************************************************************
** This is an adapter class that allows items to be added to the recycler
** view in the slider bar that is used to display favorite locations.
*/

class FavoritesAdapter(private val stations: ArrayList<String?>, val mainActivity: MainActivity) : RecyclerView.Adapter<FavoritesAdapter.SiteHolder>()
{
    /* Determine the number of items that are stored on the card list */
    override fun getItemCount(): Int {
        return stations.size
    }

    /* Now populate the card view with the given information */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteHolder {
        // The parent is passed only for layout params; the view stays unattached.
        return SiteHolder(parent.inflate(R.layout.station_item, false), mainActivity)
    }

    override fun onBindViewHolder(holder: SiteHolder, position: Int) {
        val itemStation = stations[position]
        // Each entry is the full JSON text of one station, parsed again on every bind.
        holder.bindString(itemStation!!)  // Pass a station to it's holder
    }

    /**************************  Create the holder class  ********************/
    /* You must provide a class to hold the station */
    class SiteHolder(v: View, private val mainActivity: MainActivity): RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        /**
         * Stays null until bindString runs; onClick then skips the update but still closes the
         * drawer.
         */
        private var station: String? = null
        lateinit var prefs : SharedPreferences
        val PREFS_FILENAME = "org.calmenix.utahair"

        /* Constructor that binds an on-click listener */
        init {
            v.setOnClickListener(this)
        }

        /* If the user clicks on the recycler view item then display it */
        override fun onClick(v: View) {
            if (station != null)
            {
                mainActivity.updateStation(station!!)
            }

            val myDrawer: DrawerLayout = mainActivity.findViewById(R.id.drawer_layout)
            myDrawer.closeDrawer(GravityCompat.START)
        }

        /* Get the site to display onto the screen */
        fun bindString(station: String) {

            // Read on every bind so the pin follows the latest stored locations.
            prefs = mainActivity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

            // Displays a little pin icon next to the current location.
            if (prefs.getString("curLoc", "") == station) {
                view.findViewById<ImageView>(R.id.locationTagImageView).visibility = View.VISIBLE
                // A recycled row may still hold the default station's star.
                view.findViewById<ImageView>(R.id.locationTagImageView).setImageResource(android.R.drawable.ic_menu_mylocation)
            } else {
                view.findViewById<ImageView>(R.id.locationTagImageView).visibility = View.INVISIBLE
            }

            // Write data onto the card
            this.station = station

            // Throws JSONException on invalid text or when "station", "label", "name",
            // "parameters" or "pollutants" is missing.
            val currentAirQualityStation = JSONObject(station)
            val stationName = currentAirQualityStation.getJSONObject("station").getString("label") + " - " + currentAirQualityStation.getJSONObject("station").getString("name")

            /* Run through the pollutants identified with this product */
            for (count in 0 until currentAirQualityStation.getJSONObject("parameters").getJSONArray("pollutants").length()) {
                // Pollutant types other than ozone and pm25 are ignored.
                when(currentAirQualityStation.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(count).getString("type")) {

                    "ozone" ->{
                        view.findViewById<TextView>(R.id.ozoneValueTextView2).text = currentAirQualityStation.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(count).getString("value")
                        try {
                            // colorHex is stored without the '#', so "ff0000" becomes "#ff0000"; a
                            // missing key or bad hex falls back to white.
                            view.findViewById<TextView>(R.id.ozoneValueTextView2).setTextColor(Color.parseColor("#" + currentAirQualityStation.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(count).getString("colorHex")))
                        } catch (e: Exception)
                        {
                            view.findViewById<TextView>(R.id.ozoneValueTextView2).setTextColor(Color.WHITE)
                        }
                    }

                    "pm25" -> {
                        view.findViewById<TextView>(R.id.pmValueTextView2).text = currentAirQualityStation.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(count).getString("value")
                        // The color can cause a problem if null so we trap and recover
                        try {
                            view.findViewById<TextView>(R.id.pmValueTextView2).setTextColor(Color.parseColor("#" + currentAirQualityStation.getJSONObject("parameters").getJSONArray("pollutants").getJSONObject(count).getString("colorHex")))
                        } catch (e: Exception)
                        {
                            view.findViewById<TextView>(R.id.pmValueTextView2).setTextColor(Color.WHITE)
                        }
                    }
                }
            }

            /* Display the station name */
            view.findViewById<TextView>(R.id.stationNameTextView).text = stationName

            /* Indicates that this is the default location */
            if (prefs.getString("defaultLoc", "") == currentAirQualityStation.getJSONObject("station").getString("id")) {
                view.findViewById<ImageView>(R.id.locationTagImageView).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.locationTagImageView).setImageResource(android.R.drawable.btn_star)
            }
        }
    }
}
