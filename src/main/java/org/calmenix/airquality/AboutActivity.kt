package org.calmenix.airquality

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Says what the app is, its version and where its readings and forecasts come from.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<TextView>(R.id.versionTextView).text = getString(R.string.about_version,
            getString(R.string.app_name), packageManager.getPackageInfo(packageName, 0).versionName)
    }
}
