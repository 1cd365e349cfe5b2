/*
 * Launches MainActivity under Robolectric with native graphics on a fixed phone-sized screen and
 * checks the category grid's titles. It then saves a PNG of the screen along with its visible
 * texts, and drives the bottom bar through two destinations. screenshot renders the decor view
 * into a bitmap. texts walks the view tree depth first, so the printed texts follow the layout's
 * child order.
 */
package cz.dalmenex.zmenteto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity as the host does, writes the screen
 * to target/screens/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest : AppTest() {

    @Test
    fun startsOnCategoryGridAndNavigatesBottomBar() {
        // setup() runs the activity through create, start and resume. idle() then drains posted
        // main-looper work, so the grid has laid out its rows before they are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val grid = activity.findViewById<RecyclerView>(R.id.categories)
        // Only the grid's attached children are read, so the six expected titles assume every
        // category fits on the configured w411dp-h891dp screen at once.
        val titles = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("Veřejná doprava", "Silnice a chodníky", "Úklid a zeleň", "Osvětlení", "Jiné", "Hodnocení úřadu"), titles)
        screenshot(activity.window.decorView, "start")

        val nav = activity.findViewById<View>(R.id.nav_host_fragment).findNavController()
        // Each click is followed by idle so the navigation has completed before currentDestination
        // is checked.
        activity.findViewById<View>(R.id.navigation_my_complaints).performClick()
        idle()
        assertEquals(R.id.navigation_my_complaints, nav.currentDestination!!.id)
        activity.findViewById<View>(R.id.navigation_about).performClick()
        idle()
        assertEquals(R.id.navigation_about, nav.currentDestination!!.id)
    }

    private fun screenshot(root: View, name: String) {
        // The bitmap takes the root's laid-out size, so screenshot must run after layout;
        // createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test JVM's working directory. mkdirs creates target/screens
        // on first use and does nothing once it exists.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}; texts shown:")
        texts(root).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees
        // contribute nothing.
        !view.isShown -> emptyList()
        // Blank texts are dropped, so a TextView yields zero or one entry.
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
