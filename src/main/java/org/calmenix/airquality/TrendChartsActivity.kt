package org.calmenix.airquality

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the trend charts page of the station whose websiteId MainActivity hands over in
 * "websiteID", in a web view with up navigation as the legend has.
 */
class TrendChartsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trend_charts)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<WebView>(R.id.trendWebView).loadUrl("https://air.utah.gov/phoneApp.php?p=trend&id=" + intent.getStringExtra("websiteID"))
    }
}
