/*
 * Checks that ids from R resolve in the running resources to the expected type and entry names,
 * and that a drawable, a font and a string load through them. It runs under a plain Application,
 * so only resource lookup is exercised, not the app's own startup.
 */
package com.bririlia.demo

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceApkTest {

    @Test
    fun drawablesFontsAndStringsResolveAtTheIdsOfRJava() {
        val app = RuntimeEnvironment.getApplication()
        val res = app.resources
        // Joining type and entry name in one string lets a single assertion catch an id that
        // points at the wrong type or the wrong entry.
        assertEquals("drawable/reward_day", res.getResourceTypeName(R.drawable.reward_day) + "/" + res.getResourceEntryName(R.drawable.reward_day))
        assertNotNull(ResourcesCompat.getDrawable(res, R.drawable.badge_bell, null))
        assertEquals("montserrat_semibold", res.getResourceEntryName(R.font.montserrat_semibold))
        assertNotNull(ResourcesCompat.getFont(app, R.font.montserrat))
        assertEquals("Theme.BririLia", res.getResourceEntryName(R.style.Theme_BririLia))
        assertEquals("BririLia", res.getString(R.string.app_name))
    }
}
