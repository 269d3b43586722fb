/*
 * Starts MainActivity under Robolectric and checks that Home shows the brand bar and its cards in
 * order whatever page extra is given. It also checks that every generated R field resolves to a
 * resource of this package with the matching type and entry name.
 */
package com.alvarex.ime

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val cards = listOf("输入偏好", "按键与触感", "外观主题", "手势定制", "剪贴板", "语音输入", "数据管理", "更多设置")

    /**
     * Lists the view and all its descendants in pre-order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun shown(view: View): Boolean = view.isShown

    private fun launch(page: String?): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (page != null) intent.putExtra(MainActivity.EXTRA_PAGE, page)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun launcherOpensHomeWithBrandBarAndCards() {
        for (page in listOf(null, "Home", "NoSuchPage")) {
            val all = views(launch(page).window.decorView).filter(::shown)
            assertTrue(all.any { it is BrandBar })
            // The equality checks order too: the shown views must carry each card description
            // exactly once, in this order. Other descriptions are filtered out.
            assertEquals(cards, all.mapNotNull { it.contentDescription?.toString() }.filter { it in cards })
        }
    }

    @Test
    fun everyRFieldNamesItsResourceInTheApk() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals("com.alvarex.ime", res.getResourcePackageName(id))
            // Resource names with dots appear in R with underscores, so the entry name is
            // converted before comparing.
            assertEquals("${type.simpleName}/${field.name}",
                res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
