/*
 * It asserts nothing: the only failures it can report are a timeout from Host.waitFor or an
 * exception while building the screens. Each step feeds the next. The permission answer decides
 * what WelcomeActivity does, its started intent builds MainActivity, and that activity's views
 * supply both the printed lines and the screenshot. NATIVE graphics and the fixed screen
 * qualifiers let the window draw real pixels.
 */
package org.calmenix.airquality

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): plays the phone's part. Launches WelcomeActivity as the launcher does,
 * answers its location request (LOCATION=granted or denied), lets it load from the stub server
 * until it opens MainActivity, creates that from the started intent and prints the main screen.
 * Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        val request = shadowOf(welcome).lastRequestedPermission
        // A null request means WelcomeActivity asked for no permission, so no answer is sent.
        if (request != null) {
            // The request itself starts the system's permission screen
            shadowOf(welcome).clearNextStartedActivities()
            var answer = PackageManager.PERMISSION_DENIED
            // Any value other than "granted", or none at all, answers denied.
            if (System.getenv("LOCATION") == "granted") {
                shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                answer = PackageManager.PERMISSION_GRANTED
            }
            // The request code and the permission list are handed back as they were asked, with
            // the same answer for each permission.
            welcome.onRequestPermissionsResult(request.requestCode, arrayOf(*request.requestedPermissions), IntArray(request.requestedPermissions.size) { answer })
        }
        Host.waitFor("WelcomeActivity to open MainActivity") { shadowOf(welcome).peekNextStartedActivity() != null }
        // Taking the intent WelcomeActivity started keeps its extras for MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()

        fun text(id: Int) = main.findViewById<TextView>(id).text
        println("Location:     ${text(R.id.locationTextView)}")
        println("Pollutant:    ${text(R.id.pollutantTypeTextView)} ${text(R.id.pollutantValueTextView)} (${text(R.id.pollutantRangeTextView)})")
        println("Temperature:  ${text(R.id.temperatureTextView)}")
        println("Wind:         ${text(R.id.windTextView)}")
        println("Updated:      ${text(R.id.lastUpdatedTextView)}")
        // The forecast lines print only when the forecast block is visible; stations without a
        // forecast hide it.
        if (main.findViewById<View>(R.id.includeForecastView).visibility == View.VISIBLE) {
            println("Forecast:     ${text(R.id.dayOneTextView)}: ${text(R.id.dayOneForcastTextView)}, ${text(R.id.dayOneActionTextView)}")
            println("              ${text(R.id.dayTwoTextView)}: ${text(R.id.dayTwoForcastTextView)}, ${text(R.id.dayTwoActionTextView)}")
            println("              ${text(R.id.dayThreeTextView)}: ${text(R.id.dayThreeForecastTextView)}, ${text(R.id.dayThreeActionTextView)}")
            println("Message:      ${text(R.id.messageTextView)}")
        } else {
            println("Forecast:     none")
        }
        val drawer = main.findViewById<RecyclerView>(R.id.favoritesRecyclerView)
        for (i in 0 until drawer.adapter!!.itemCount) {
            // Each position is bound by hand, so every favorite prints even if the drawer has not
            // laid it out.
            val holder = drawer.adapter!!.createViewHolder(drawer, 0)
            (drawer.adapter as FavoritesAdapter).onBindViewHolder(holder as FavoritesAdapter.SiteHolder, i)
            println("Drawer entry: " + Host.texts(holder.itemView).joinToString("  "))
        }

        val root = main.window.decorView
        // createBitmap needs a positive size, which the fixed screen qualifiers give the laid-out
        // window.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the directory the test runs in, and quality 100 has no effect on
        // lossless PNG.
        val file = File("target/main-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot:   ${file.absolutePath}")
    }
}
