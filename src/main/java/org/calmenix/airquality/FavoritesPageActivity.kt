package org.calmenix.airquality

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_favorites_page.*

class FavoritesPageActivity : AppCompatActivity() {
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            // Returning true marks the click as handled, so the superclass does not process it
            // again.
            R.id.save_button -> {
                navigateUpTo(Intent(this, MainActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var stationStringArrayList: ArrayList<String>
    private lateinit var adapter: RecyclerAdapter
    lateinit var prefs: SharedPreferences
    // Changing this name opens a different preferences file, and values saved under the old name
    // would no longer be read.
    val PREFS_FILENAME = "org.calmenix.utahair"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites_page)
        setSupportActionBar(findViewById(R.id.toolbar))

        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager

        // This is the header-marked string list built by GetAllStationData.
        stationStringArrayList = intent.getStringArrayListExtra("stationList")
        prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        adapter = RecyclerAdapter(stationStringArrayList, prefs)
        recyclerView.adapter = adapter
    }

    // Goes to MainActivity instead of the previous screen, so Back does not return to the loading
    // screen.
    override fun onBackPressed() {
        this.navigateUpTo(Intent(this, MainActivity::class.java))
    }
}
