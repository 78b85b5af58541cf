package com.selvizo.byai

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup

import com.facebook.react.ReactRootView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun startShowsByaiRootViewWithAppThemeAfterSplash() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val rootView = content.getChildAt(0) as ReactRootView
    assertEquals("byai", rootView.jsModuleName)
    // After setup(), the activity carries AppTheme, the theme that follows the splash.
    assertEquals(R.style.AppTheme, activity.themeResId)
  }

  @Test
  fun deepLinkReachesActivityAndBecomesItsIntent() {
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("byai://beyond/dingtalk?code=abc123"))
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    // Flags 0 resolve against the manifest's intent filters only.
    val target = controller.get().packageManager.resolveActivity(link, 0)!!.activityInfo
    assertEquals(MainActivity::class.java.name, target.name)

    controller.newIntent(link)
    assertEquals("abc123", controller.get().intent.data!!.getQueryParameter("code"))
  }
}
