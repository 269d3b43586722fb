package com.alvarex.ime

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command (see README): `mvn -B test -Dtest=Launch [-Dpage=Input]` starts the app under
 * Robolectric as the launcher does and writes a PNG of each screen to target/screens/, then shows the
 * keyboard in an editor (keyboard.png, keyboard-candidates.png).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("page")?.let { intent.putExtra(MainActivity.EXTRA_PAGE, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        screen(activity.window.decorView, "main")
        // A settings page also gets its whole scrolled content.
        activity.findViewById<ViewGroup?>(R.id.page_column)?.let { screen((it.getChildAt(1) as ViewGroup).getChildAt(0), "page") }
    }

    /** The keyboard in an editor, as the input method manager shows it, with candidates for "nihao". */
    @Test
    fun keyboard() {
        val host = KeyboardHost()
        host.type("nihao")
        screen(host.window, "keyboard")
        screen(host.find("你好").rootView, "keyboard-candidates")
    }
}

/** Draws [view] at its laid-out size (or the screen's) into target/screens/[name].png. */
fun screen(view: View, name: String): File {
    val metrics = view.resources.displayMetrics
    if (view.width == 0) {
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
