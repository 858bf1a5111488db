/*
 * Exercises the gallery tab, the media viewer and BackendUploadManager against GlassesStandIn and
 * BackendStandIn. setUp starts the backend with the token tok, logs in with it, readies the phone,
 * and gives the glasses three images and two videos with distinct times. A page size of 2 makes
 * the listings span pages. The tests check newest-first merging of both types, the filter tabs,
 * refresh, the empty-state texts, a drop during teardown, paging and saving in the viewer, uploads
 * with the saved token, and the upload error messages.
 */
package com.galnenia

import android.content.ContentUris
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calterio.ble.GDBleSdk
import com.galnenia.ui.gallery.MediaViewActivity
import com.galnenia.utils.BackendUploadManager
import com.galnenia.utils.MediaItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStandIn
import stubs.GlassesStandIn
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private lateinit var backend: BackendStandIn
    /**
     * The glasses are built with the test instance and stopped in tearDown together with the
     * backend.
     */
    private val glasses = GlassesStandIn("Galnenia A1", "00:11:22:33:44:01")

    @Before
    fun setUp() {
        backend = BackendStandIn().start()
        backend.tokens["tok"] = "13900000000"
        logIn(token = "tok")
        phoneReady()
        // The times give the newest-first order hill 5, walk 4, sea 3, talk 2 and sky 1, which the
        // gallery test expects.
        listOf("sea" to 3L, "hill" to 5L, "sky" to 1L).forEach { (n, t) -> glasses.takeMedia("image", "$n.png", t) }
        listOf("walk" to 4L, "talk" to 2L).forEach { (n, t) -> glasses.takeMedia("video", "$n.mp4", t) }
        // With pages of 2, the three images need two pages (2 + 1) while the two videos fit in
        // one.
        glasses.maxPageSize = 2
    }

    @After
    fun tearDown() {
        glasses.stop()
        backend.stop()
    }

    /**
     * Links before switching tabs unless connected is false, so the gallery opens on a live link.
     */
    private fun galleryTab(connected: Boolean = true): MainActivity {
        val main = startApp() as MainActivity
        if (connected) linkTo(glasses)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_gallery
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun MainActivity.emptyText() = findViewById<TextView>(R.id.emptyStateText).text.toString()

    /**
     * Reads the adapter's private items field by reflection, once per index, to get each title in
     * display order.
     */
    private fun MainActivity.titles(): List<String> {
        val grid = grid()
        return (0 until grid.adapter!!.itemCount).map { index ->
            val items = grid.adapter!!.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(grid.adapter) as List<*>
            (items[index] as MediaItem).title
        }
    }

    @Test
    fun galleryLoadsAllPagesNewestFirstAndTheTabsFilter() {
        val main = galleryTab()
        waitUntil { main.grid().adapter!!.itemCount == 5 }
        assertEquals(listOf("hill", "walk", "sea", "talk", "sky"), main.titles())

        main.findViewById<View>(R.id.tabPhotos).performClick()
        assertEquals(listOf("hill", "sea", "sky"), main.titles())
        main.findViewById<View>(R.id.tabVideos).performClick()
        assertEquals(listOf("walk", "talk"), main.titles())
        main.findViewById<View>(R.id.tabAll).performClick()
        assertEquals(5, main.grid().adapter!!.itemCount)

        // Invoking the private listener runs the same refresh a swipe would, since no gesture is
        // sent.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !refresh.isRefreshing }
        assertEquals(listOf("hill", "walk", "sea", "talk", "sky"), main.titles())

        // Both types now have a second page: each pages on its own
        glasses.takeMedia("video", "run.mp4", 6L)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !refresh.isRefreshing }
        // run, at time 6, is newest and goes first; the videos now need two pages (2 + 1) just
        // like the images.
        assertEquals(listOf("run", "hill", "walk", "sea", "talk", "sky"), main.titles())
    }

    @Test
    fun emptyStatesTellWhenNotConnectedAndWhenTheGlassesDrop() {
        // Without a link one empty-state text shows; after linking, loading and a drop, a
        // different one replaces it.
        val main = galleryTab(connected = false)
        assertEquals("请先连接眼镜", main.emptyText())

        linkTo(glasses)
        waitUntil { main.grid().adapter!!.itemCount == 5 }
        glasses.dropLink()
        ShadowLooper.idleMainLooper()
        assertEquals("设备已断开连接", main.emptyText())
    }

    @Test
    fun aDropThatLandsAsTheScreenGoesIsLeftThere() {
        linkTo(glasses)
        val activity = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val fragment = com.galnenia.ui.gallery.GalleryFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        Thread { glasses.dropLink() }.apply { start(); join() }
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        ShadowLooper.idleMainLooper()
        assertEquals(false, GDBleSdk.isConnected())
    }

    @Test
    fun viewerPagesThroughTheItemsAndDownloadsToTheGallery() {
        val main = galleryTab()
        waitUntil { main.grid().adapter!!.itemCount == 5 }
        // Measuring and laying out the grid creates view holders, so position 1, walk, can be
        // clicked.
        main.grid().measure(1080, 1920)
        main.grid().layout(0, 0, 1080, 1920)
        main.grid().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val viewer = followStarted(main) as MediaViewActivity
        fun text(id: Int) = viewer.findViewById<TextView>(id).text.toString()
        assertEquals("2/5" to "walk", text(R.id.tvPageIndicator) to text(R.id.tvTitle))
        // Jumping to index 2 without animation must update the indicator to 3/5 and the title to
        // sea.
        viewer.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).setCurrentItem(2, false)
        ShadowLooper.idleMainLooper()
        assertEquals("3/5" to "sea", text(R.id.tvPageIndicator) to text(R.id.tvTitle))

        // Saving sea.png adds a MediaStore image row named sea.jpg with type image/jpeg, yet its
        // bytes must equal the original file's bytes.
        viewer.findViewById<View>(R.id.btnDownload).performClick()
        waitUntil { toastText() == "已保存到相册" }
        val resolver = viewer.contentResolver
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { row ->
            row.moveToLast()
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow("_id")))
            assertEquals("sea.jpg" to "image/jpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) to
                row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)))
            assertArrayEquals(glasses.media.first { it.name == "sea.png" }.bytes, resolver.openInputStream(uri)!!.readBytes())
        }

        // A query string is no part of the saved name's extension
        val sea = MediaItem(1, android.net.Uri.parse("http://127.0.0.1:${glasses.httpPort}/raw/image/1?v=2.0"), "sea", "image", 3L, 0L)
        // The second viewer gets a URI whose query looks like an extension; the toast is reset so
        // that the wait does not match the toast from the first save.
        MediaViewActivity.start(main, listOf(sea), 0)
        val second = followStarted(main)
        org.robolectric.shadows.ShadowToast.reset()
        second.findViewById<View>(R.id.btnDownload).performClick()
        waitUntil { toastText() == "已保存到相册" }
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { row ->
            row.moveToLast()
            assertEquals("sea.jpg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
        }
    }

    @Test
    fun loadedMediaIsUploadedOnceEachWithTheSavedToken() {
        val main = galleryTab()
        waitUntil { main.grid().adapter!!.itemCount == 5 }
        // After five uploads arrive, the 300 ms pause gives any duplicate time to show before the
        // count is checked again.
        waitUntil { backend.uploads.size == 5 }
        Thread.sleep(300)
        // Uploaded names take .jpg or .mp4 whatever the source extension, and every upload carries
        // the saved token tok.
        assertEquals(setOf("hill.jpg", "sea.jpg", "sky.jpg", "walk.mp4", "talk.mp4"), backend.uploads.map { it.name }.toSet())
        assertEquals(5, backend.uploads.size)
        assertEquals(setOf("tok"), backend.uploads.map { it.token }.toSet())
        assertArrayEquals(glasses.media.first { it.name == "hill.png" }.bytes, backend.uploads.first { it.name == "hill.jpg" }.bytes)
    }

    @Test
    fun uploadsAnswerNotLoggedInUnauthorisedTooLargeAndASourceError() {
        val app = RuntimeEnvironment.getApplication()
        val answers = mutableListOf<String?>()
        // Stores the token in login_prefs, starts a text upload, and waits for one more answer;
        // the callback's first argument is ignored.
        fun upload(token: String?) {
            app.getSharedPreferences("login_prefs", 0).edit().putString("token", token).commit()
            val before = answers.size
            BackendUploadManager.uploadTextFile(app, "note", "hello") { _, msg -> answers += msg }
            waitUntil { answers.size > before }
        }
        // The cases run in order: no token, a token the backend does not know, an upload over the
        // 10-byte limit, and an image whose source fails with 500. Each gives the message at its
        // place in the list, and none is stored.
        upload(null)
        upload("stolen")
        backend.maxUploadBytes = 10
        upload("tok")
        BackendUploadManager.uploadImage(app, android.net.Uri.parse("https://backend.example/media/gone.jpg"), "gone.jpg") { _, msg -> answers += msg }
        waitUntil { answers.size == 4 }
        assertEquals(listOf("未登录，请重新登录", "认证失败，请重新登录", "文件过大", "下载失败: 500"), answers)
        assertEquals(0, backend.uploads.size)
    }
}
