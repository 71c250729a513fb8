/*
 * Shows a mixed list of header rows and favorite station rows, where each entry of stations is
 * either a short header title or a station's JSON text. getItemViewType picks the row kind from
 * the string's length, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands
 * the string and the shared preferences to StationHolder.bindString. bindString parses station
 * JSON into the row's text views and a Station object. A later tap on that row flips the favorite
 * switch and rewrites both the "favorites" id set and the per-station JSON entry in those
 * preferences. A holder must be bound as a station row before its click handler can do any work.
 */
package org.calmenix.airquality

import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONException
import org.json.JSONObject

class RecyclerAdapter(private val stations: ArrayList<String>, val preferences: SharedPreferences): RecyclerView.Adapter<RecyclerAdapter.StationHolder>() {
    /**
     * One holder class serves both row kinds; its state is filled only by bindString, and header
     * rows set only header while station rows set the rest.
     */
    class StationHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener{

        private lateinit var stationObject: Station
        private lateinit var prefs : SharedPreferences
        private var station: String? = null
        private lateinit var favorites: HashSet<String>
        private var header: String? = null

        /**
         * The row's root view; every findViewById in this holder searches under it.
         */
        private var view: View = v
        init {
            // The whole row is the click target, so a tap anywhere on it toggles the favorite.
            v.setOnClickListener(this)
        }

        /**
         * Reads stationObject and prefs, which exist only after bindString ran with a view type
         * other than 0; any exception inside the block is swallowed without feedback.
         */
        override fun onClick(v: View){
            try{
                val switch = view.findViewById<Switch>(R.id.favoriteSwitch)
                switch.toggle()
                // A fresh copy is taken because Android does not allow changing the set returned
                // by getStringSet, and re-reading here picks up changes other rows made since this
                // row was bound.
                favorites = HashSet(prefs.getStringSet("favorites", HashSet<String>()))
                if (favorites.contains(stationObject.id)) {
                    favorites.remove(stationObject.id)
                } else {
                    favorites.add(stationObject.id)
                }
                val editor = prefs.edit()
                editor.putStringSet("favorites", favorites)
                // Membership after the flip decides the second write: a newly added id also stores
                // the station's jsonString under the id as key, and a removed id deletes that key.
                // For example, tapping an unfavorited station with id X adds X to the set and
                // writes key X.
                if (favorites.contains(stationObject.id)) {
                    editor.putString(stationObject.id, stationObject.jsonString())
                } else {
                    editor.remove(stationObject.id)
                }
                // commit writes synchronously, so the set and the station entry are saved together
                // before onClick returns.
                editor.commit()
            } catch (e: Exception){
            }

        }
        /**
         * viewType comes from getItemViewType: 0 treats station as header text, any other value as
         * a station JSON object.
         */
        fun bindString(station: String, viewType: Int, preferences: SharedPreferences) {
            if (viewType == 0) {
                header = station
                val headerTextView = view.findViewById<TextView>(R.id.headerTextView)
                headerTextView.text = header
            } else {
                this.station = station
                prefs = preferences
                // Only read here, to set the switch state at the end; onClick makes its own copy
                // before changing anything.
                favorites = prefs.getStringSet("favorites", HashSet<String>()) as HashSet<String>
                // Apart from temperature and wind_speed, every key read below is required, and a
                // missing one throws JSONException out of bindString.
                val thisJSON = JSONObject(this.station)

                //set text fields to put values in
                val locationText = "${thisJSON.getJSONObject("station").getString("label")} - ${thisJSON.getJSONObject("station").getString("name")}"
                val locationTextView = view.findViewById<TextView>(R.id.locationNameTextView)
                locationTextView.text = locationText

                val pmTextView = view.findViewById<TextView>(R.id.pmValueTextView)
                pmTextView.text = thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("value")
                val pmColorHex = thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("colorHex")
                // colorHex is read without a leading '#', so one is prepended for
                // Color.parseColor, which throws IllegalArgumentException on text it cannot parse.
                view.findViewById<TextView>(R.id.pmValueTextView).setTextColor(Color.parseColor("#${pmColorHex}"))
                val ozoneTextView = view.findViewById<TextView>(R.id.ozoneValueTextView)
                ozoneTextView.text = thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("value")
                val ozoneColorHex = thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("colorHex")
                view.findViewById<TextView>(R.id.ozoneValueTextView).setTextColor(Color.parseColor("#${ozoneColorHex}"))

                //get forecast information
                val forecastLength = thisJSON.getJSONArray("forecast").length()
                // The loop fills every slot, which is what makes the later cast to Array<Forecast>
                // hold when the Station is built.
                val forecastArray = Array<Forecast?>(forecastLength) { null }
                for (aForecast in 0 until forecastLength){
                    val date = thisJSON.getJSONArray("forecast").getJSONObject(aForecast).getString("date")
                    val dayOfWeek = thisJSON.getJSONArray("forecast").getJSONObject(aForecast).getString("dayOfWeek")
                    val severity = thisJSON.getJSONArray("forecast").getJSONObject(aForecast).getString("severity")
                    val action = thisJSON.getJSONArray("forecast").getJSONObject(aForecast).getString("action")
                    val message = thisJSON.getJSONArray("forecast").getJSONObject(aForecast).getString("message")
                    forecastArray[aForecast] = Forecast(date, dayOfWeek, severity, action, message)
                }

                //get weather information
                var temperature = 0
                try{
                    temperature = thisJSON.getJSONObject("parameters").getInt("temperature")
                } catch (e: JSONException) {}
                var windSpeed = 0.0
                try{
                    windSpeed = thisJSON.getJSONObject("parameters").getDouble("wind_speed")
                } catch (e: JSONException) {}
                val stationID = thisJSON.getJSONObject("station").getString("id")
                val webSiteId = thisJSON.getJSONObject("station").getString("websiteId")
                val name = thisJSON.getJSONObject("station").getString("name")
                val label = thisJSON.getJSONObject("station").getString("label")
                val latitude = thisJSON.getJSONObject("station").getString("latitude")
                val longitude = thisJSON.getJSONObject("station").getString("longitude")
                val region = thisJSON.getJSONObject("station").getString("region")
                val seasonalParameter = thisJSON.getString("seasonalParameter")
                val windDir = thisJSON.getJSONObject("parameters").getString("wind_dir")
                val ozoneParameter = Pollutant("ozone",
                        thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("value"),
                        thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("unit"),
                        thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("color"),
                        thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("colorHex"),
                        thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("arrow"),
                        thisJSON.getJSONObject("parameters").getJSONObject("ozone").getString("range"))
                val pm25Parameter = Pollutant("pm25",
                        thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("value"),
                        "\u00b5g/m\u00b3",
                        thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("color"),
                        thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("colorHex"),
                        thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("arrow"),
                        thisJSON.getJSONObject("parameters").getJSONObject("pm25").getString("range"))
                val pollutants = arrayOf(
                        ozoneParameter,
                        pm25Parameter)
                val parameters = Parameters(temperature, windSpeed, windDir, pollutants)
                stationObject = Station(stationID, webSiteId, name, label, latitude, longitude, region, seasonalParameter, parameters, forecastArray as Array<Forecast>)

                //favorite switch
                view.findViewById<Switch>(R.id.favoriteSwitch).isChecked = favorites.contains(stationObject.id)
            }
        }
    }

    /**
     * Length alone picks the row kind: a string under 20 characters, such as a 9-character title,
     * is a header (0), and one of 20 or more, like station JSON, gives 1. The superclass call's
     * result is discarded.
     */
    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        return if (stations[position].length < 20) {
            0
        } else {
            1
        }
    }

    override fun getItemCount(): Int {
        return stations.size
    }

    override fun onBindViewHolder(holder: RecyclerAdapter.StationHolder, position: Int) {
        val station: String = stations[position]
        // The type is recomputed from the same string, so bindString takes the branch that matches
        // the layout onCreateViewHolder chose.
        val viewType = getItemViewType(position)
        holder.bindString(station, viewType, preferences)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerAdapter.StationHolder {
        // Type 1 gets the station row layout; any other type, in practice 0, gets the header
        // layout.
        if (viewType == 1) {
            return StationHolder(parent.inflate(R.layout.favorites_item, false))
        }
        return StationHolder(parent.inflate(R.layout.favorites_header, false))
    }
}
