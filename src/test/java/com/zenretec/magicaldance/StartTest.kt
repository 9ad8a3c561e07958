/*
 * Checks that launching MainActivity opens on the avatar step, and that the manifest's icon and
 * theme point at the generated resource ids.
 */
package com.zenretec.magicaldance

import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launcherOpensTheStudioOnTheAvatarStep() {
        // The first heading, a known avatar and the Next button must all be present right after
        // launch.
        compose.onNodeWithText("Choose your dancer").assertExists()
        compose.onNodeWithText("Aanya").assertExists()
        compose.onNodeWithText("Next").assertExists()
    }

    @Test fun manifestIconAndThemeResolveToRIds() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Reads the installed application info, where the manifest's icon and theme have become
        // resource ids.
        assertEquals(R.drawable.ic_magical_dance, info.icon)
        assertEquals(R.style.AppTheme, info.theme)
    }
}
