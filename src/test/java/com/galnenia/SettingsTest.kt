package com.galnenia

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import com.calterio.ble.GDBleSdk
import com.galnenia.ui.settings.SettingsFragment
import com.galnenia.ui.widget.UpdateDialog
import com.galnenia.utils.LocaleManager
import com.galnenia.utils.UpdateManager
import com.galnenia.utils.VersionInfo
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStandIn
import stubs.GlassesStandIn
import java.io.File
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private val glasses = GlassesStandIn("Galnenia A1", "00:11:22:33:44:01")

    @Before
    fun setUp() {
        backend = BackendStandIn().start()
        logIn(nickname = "Ann")
        phoneReady()
    }

    @After
    fun tearDown() {
        glasses.stop()
        backend.stop()
    }

    private fun settingsTab(main: MainActivity = startApp() as MainActivity): MainActivity {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_settings
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.destination() = Navigation.findNavController(this, R.id.nav_host_fragment).currentDestination!!.id

    @Test
    fun settingsTabShowsNicknameGlassesAndVersion() {
        val main = settingsTab()
        assertEquals("Ann", main.text(R.id.tvTitle))
        assertEquals("未连接", main.text(R.id.tvGlassesNameValue))
        assertEquals("V1.0.0", main.text(R.id.tvAppVersion))

        linkTo(glasses)
        com.galnenia.utils.DeviceManager.currentDevice = com.calterio.ble.GDBleDevice(glasses.name, glasses.address, 0)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_device
        ShadowLooper.idleMainLooper()
        settingsTab(main)
        assertEquals("Galnenia A1", main.text(R.id.tvGlassesNameValue))
    }

    @Test
    fun languageSwitchRecreatesInEnglishAndBack() {
        logIn(nickname = "")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settingsTab(controller.get())
        fun pick(index: Int) {
            controller.get().findViewById<View>(R.id.layoutLanguage).performClick()
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(index)
            controller.recreate()
            ShadowLooper.idleMainLooper()
        }
        pick(1)
        assertEquals("Settings" to "English", controller.get().text(R.id.tvTitle) to controller.get().text(R.id.tvLanguageValue))
        pick(0)
        assertEquals("设置" to "中文", controller.get().text(R.id.tvTitle) to controller.get().text(R.id.tvLanguageValue))
    }

    @Test
    fun privacyAgreementAndTutorialOpenAndComeBack() {
        val main = settingsTab()
        for ((row, destination) in listOf(R.id.layoutPrivacy to R.id.privacyPolicyFragment,
            R.id.layoutUserAgreement to R.id.userAgreementFragment, R.id.layoutTutorial to R.id.tutorialFragment)) {
            main.findViewById<View>(row).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(destination, main.destination())
            if (destination == R.id.tutorialFragment) checkTutorial(main)
            main.findViewById<View>(R.id.btnBack).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(R.id.navigation_settings, main.destination())
        }
    }

    private fun checkTutorial(main: MainActivity) {
        fun page() = Triple(main.text(R.id.tvPageIndicator), main.text(R.id.tvTutorialTitle),
            shadowOf(main.findViewById<ImageView>(R.id.ivTutorialImage).drawable).createdFromResId)
        assertEquals(Triple("1/5", "开机", R.drawable.tutorial1), page())
        val seen = (1..5).map { main.findViewById<View>(R.id.btnNext).performClick(); page() }
        assertEquals(listOf("2/5", "3/5", "4/5", "5/5", "1/5"), seen.map { it.first })
        assertEquals(5, seen.map { it.third }.toSet().size)
        main.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals(Triple("5/5", "断开连接", R.drawable.tutorial5), page())
    }

    /** Plays the phone's download service for the request UpdateManager queued. */
    private fun completeDownload() {
        val dm = app.getSystemService(DownloadManager::class.java)
        val request = shadowOf(dm).javaClass.getDeclaredField("requestMap").let { f ->
            f.isAccessible = true
            (f.get(shadowOf(dm)) as Map<*, *>).values.last() as DownloadManager.Request
        }
        val shadow = shadowOf(request)
        File(shadow.destination.path!!).writeBytes(URL(shadow.uri.toString()).readBytes())
        // Robolectric's download cursor answers getInt for the status alone, so no progress shows here
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadow.id))
    }

    @Test
    fun updateCheckDownloadsAndOffersTheInstall() {
        val main = settingsTab()
        main.findViewById<View>(R.id.layoutSoftwareUpdate).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is UpdateDialog }
        val dialog = ShadowDialog.getLatestDialog() as UpdateDialog
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("版本：1.1.0", "修复问题", "大小：2KB"), listOf(text(R.id.tvVersion), text(R.id.tvReleaseNotes), text(R.id.tvFileSize)))

        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("正在下载更新", text(R.id.tvTitle))
        completeDownload()
        waitUntil { ShadowDialog.getLatestDialog() !is UpdateDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.galnenia.blefileprovider/downloads/", install.data.toString().substringBeforeLast('/').substringBeforeLast('/') + "/")
        assertTrue(app.contentResolver.openInputStream(install.data!!)!!.readBytes().contentEquals(backend.apkBytes))

        // A download that cleanup leaves behind does not refuse the next one
        val info = VersionInfo(2, "1.1.0", "https://app-updates.example/app-1.1.0.apk", "n", false, 2048, "d")
        assertTrue(UpdateManager.startDownload(app, info))
        UpdateManager.cleanup(app)
        assertTrue(UpdateManager.startDownload(app, info))
        UpdateManager.cancelDownload(app)
    }

    @Test
    fun noNewerVersionOrNoServerGivesTheNoUpdateToast() {
        backend.versionJson = backend.versionJson.replace("\"versionCode\":2", "\"versionCode\":1")
        val main = settingsTab()
        main.findViewById<View>(R.id.layoutSoftwareUpdate).performClick()
        waitUntil { toastText() != null }
        assertEquals("暂无可用更新", toastText())

        backend.stop()
        org.robolectric.shadows.ShadowToast.reset()
        main.findViewById<View>(R.id.layoutSoftwareUpdate).performClick()
        waitUntil { toastText() != null }
        assertEquals("暂无可用更新", toastText())
    }

    @Test
    fun anUpdateResultThatArrivesAfterLeavingTheScreenIsDropped() {
        val main = settingsTab()
        main.findViewById<View>(R.id.layoutSoftwareUpdate).performClick()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_device
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()

        val fragment = SettingsFragment()
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.requireView().findViewById<View>(R.id.layoutSoftwareUpdate).performClick()
        main.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        repeat(2) { // each check's result, as it arrives
            val end = System.currentTimeMillis() + 10_000
            while (shadowOf(android.os.Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertFalse(ShadowDialog.getLatestDialog() is UpdateDialog)
    }

    @Test
    fun logoutConfirmsThenClearsTheLoginAndDisconnects() {
        val main = settingsTab()
        linkTo(glasses)
        main.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(app.getSharedPreferences("login_prefs", 0).all.isEmpty())
        assertFalse(GDBleSdk.isConnected())
    }

    @Test
    fun hostedSettingsFragmentSwitchesLanguageAndChecksUpdates() {
        val main = startApp() as MainActivity
        val fragment = SettingsFragment()
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val root = fragment.requireView()
        root.findViewById<View>(R.id.layoutSoftwareUpdate).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is UpdateDialog }

        root.findViewById<View>(R.id.layoutLanguage).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView).performItemClick(1)
        assertEquals("en", LocaleManager.getCurrentLanguage(app))
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun updateDialogRulesSizeLabelAndForcedUpdate() {
        val main = startApp() as MainActivity
        fun dialog(size: Long, force: Boolean) =
            UpdateDialog.show(main, VersionInfo(2, "1.1.0", "u", "n", force, size, "d"), {}, {})
        val sizes = listOf(1023L, 5L * 1024 * 1024, 3L * 1024 * 1024 * 1024).map {
            dialog(it, false).findViewById<TextView>(R.id.tvFileSize).text.toString()
        }
        assertEquals(listOf("大小：0KB", "大小：5MB", "大小：3GB"), sizes)
        val forced = dialog(1, true)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btnCancel).visibility)
        assertEquals("重要更新", forced.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun languageCodesFallBack() {
        assertEquals(Locale.SIMPLIFIED_CHINESE, LocaleManager.getLocale("zh"))
        assertEquals(Locale.getDefault(), LocaleManager.getLocale("fr"))
        assertEquals("中文", LocaleManager.getLanguageDisplayName("fr"))
        assertEquals("zh", LocaleManager.getCurrentLanguage(app))
        assertFalse(LocaleManager.setLanguage(app, "zh"))
    }
}

