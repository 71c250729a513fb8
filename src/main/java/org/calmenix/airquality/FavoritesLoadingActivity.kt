/*
 * Loads the air-quality station list over HTTPS and hands it to FavoritesPageActivity. Each nested
 * AsyncTask fetches in doInBackground on a worker thread, then updates the progress TextView or
 * starts the next step in onPreExecute and onPostExecute on the main thread. onCreate starts
 * GetAllStationData, which sorts the stations, interleaves region header strings with station JSON
 * strings, and passes that list as an extra. GetRegionData fetches the region list and, on
 * success, chains GetSiteData, which fetches each site one request at a time and passes a single
 * JSON string grouped by region.
 */
package org.calmenix.airquality

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class FavoritesLoadingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites_loading)
        setSupportActionBar(findViewById(R.id.toolbar))

        //start loading the station data
        GetAllStationData(this).execute()
    }

    class GetAllStationData(activity: FavoritesLoadingActivity) : AsyncTask<Void, Void, String>() {
        private val thisActivity = activity
        /**
         * The view is looked up when the task is constructed, so the task has to be created after
         * setContentView, as onCreate does.
         */
        private val loadingStatus: TextView = activity.findViewById(R.id.progressTextView)

        override fun doInBackground(vararg params: Void?): String? {
            val urlConnection = URL("https://air.utah.gov/phoneApp.php?p=allstationlist").openConnection() as HttpsURLConnection
            // Stays null when the status is not HTTP_OK or when connecting or reading throws.
            var data: String? = null

            try {
                if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val res = urlConnection.inputStream
                    val inText = BufferedInputStream(res)
                    val reader = BufferedReader(InputStreamReader(inText))

                    val result = StringBuilder()
                    // forEachLine drops the line breaks, so the body's lines are joined with
                    // nothing between them, and it closes the reader when it is done.
                    reader.forEachLine {
                        result.append(it)
                    }

                    data = result.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs whether the request succeeded, returned another status or threw, so the
                // connection is released on every path through the try.
                urlConnection.disconnect()
            }

            return data
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before doInBackground starts, so this text shows while the
            // request is in progress.
            loadingStatus.text = "Gathering Station Data"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // A null result (no connection, a non-OK status or a failed read) or an unreadable body
            // is shown as an error instead of the list.
            val mainJSONObject = try { JSONObject(result) } catch (exception: Exception) {
                loadingStatus.text = "Unable to connect to network"
                return
            }

            // The body must hold an allstationlist array, because getJSONArray throws if the key
            // is missing or is not an array.
            val mJSONArray = mainJSONObject.getJSONArray("allstationlist")

            //sort the station list by region, then label, then name
            val list = ArrayList<JSONObject>()
            val length = mJSONArray.length()
            // For an empty array the range 0..-1 is empty, so nothing is added.
            for (index in 0..(length - 1)) {
                list.add(mJSONArray.getJSONObject(index))
            }
            // Compares by region first and only falls back to label, then name, on ties, using
            // String ordering. Every element needs a station object with all three keys, or
            // getJSONObject or getString throws.
            list.sortWith(compareBy({ it.getJSONObject("station").getString("region")},{ it.getJSONObject("station").getString("label")},{ it.getJSONObject("station").getString("name")}))

            //spawn the favorites page activity
            val intent = Intent(thisActivity, FavoritesPageActivity::class.java)

            //build a string array list with the headers marked by region
            val stationStringArray = ArrayList<String>()
            // Headers are plain region names and entries are whole station JSON text. For example,
            // sorted regions North, North, South give [North, s1, s2, South, s3]. A header is
            // added only when the region changes, and this groups each region once because the
            // list is sorted by region first.
            var testRegion = list[0].getJSONObject("station").getString("region")
            stationStringArray.add(testRegion)
            for (x in list) {
                if (testRegion == x.getJSONObject("station").getString("region")) {
                    stationStringArray.add(x.toString())
                } else {
                    testRegion = x.getJSONObject("station").getString("region")
                    stationStringArray.add(testRegion)
                    stationStringArray.add(x.toString())
                }
            }

            //"serialize" the json data
            intent.putStringArrayListExtra("stationList", stationStringArray)
            thisActivity.startActivity(intent)
        }
    }

    class GetRegionData(activity: FavoritesLoadingActivity) : AsyncTask<Void, Void, String>() {
        private val thisActivity = activity
        private val loadingStatus: TextView = activity.findViewById(R.id.progressTextView)

        override fun doInBackground(vararg params: Void?): String? {
            val urlConnection = URL("https://air.utah.gov/phoneApp.php?p=region").openConnection() as HttpsURLConnection
            var data: String? = null

            try {
                if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val res = urlConnection.inputStream
                    val inText = BufferedInputStream(res)
                    val reader = BufferedReader(InputStreamReader(inText))

                    val result = StringBuilder()
                    reader.forEachLine {
                        result.append(it)
                    }

                    data = result.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                urlConnection.disconnect()
            }

            return data
        }

        override fun onPreExecute() {
            super.onPreExecute()
            loadingStatus.text = "Gathering Regions"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null result has no regions to fetch, so the error is shown instead.
            if (result == null) {
                loadingStatus.text = "Unable to connect to network"
                return
            }
            // Passes the raw region JSON to the next task, so site fetching starts only after the
            // region request has finished.
            GetSiteData(thisActivity, result).execute()
        }
    }

    class GetSiteData(activity: FavoritesLoadingActivity, result: String?) : AsyncTask<Void, Void, String>() {
        private val thisActivity = activity
        private val loadingStatus = activity.findViewById<TextView>(R.id.progressTextView)
        private val regions: String? = result

        override fun doInBackground(vararg params: Void?): String? {
            //build list of site ids
            val regionList = JSONObject(regions)
            val regionArray = regionList.getJSONArray("regions")
            val stationList = JSONObject()
            //regions
            for (rIndex in 0..(regionArray.length() - 1)) {
                val siteIdArray = regionList.getJSONObject("stationList").getJSONArray(regionArray.getString(rIndex))
                for (sIndex in 0..(siteIdArray.length() - 1)) {
                    // Makes one request per site, one after another on this worker thread. A site
                    // that throws or returns a non-OK status is skipped and the loop goes on to
                    // the next id.
                    val urlConnection: HttpsURLConnection = URL("https://air.utah.gov/phoneApp.php?p=station&id=" + siteIdArray.getString(sIndex)).openConnection() as HttpsURLConnection

                    try {
                        if (urlConnection.responseCode == HttpsURLConnection.HTTP_OK) {
                            val res = urlConnection.inputStream
                            val inText = BufferedInputStream(res)
                            val reader = BufferedReader(InputStreamReader(inText))
                            val result = StringBuilder()
                            reader.forEachLine {
                                result.append(it)
                            }
                            // accumulate keeps every site of a region: a second one turns the value into an array.
                            stationList.accumulate(regionArray.get(rIndex).toString(), JSONObject(result.toString()))
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    } finally {
                        urlConnection.disconnect()
                    }
                }
            }

            // Maps each region name to its fetched sites. A region where every site was skipped
            // has no key at all.
            return stationList.toString()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            loadingStatus.text = "Gathering Site Data"
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            //spawn the favorites page activity
            val intent = Intent(thisActivity, FavoritesPageActivity::class.java)

            //"serialize" the json data
            intent.putExtra("stationList", result)
            thisActivity.startActivity(intent)
        }
    }

}
