/*
 * Shows a swipeable full-screen pager over a list of media items passed in through the launching
 * intent, starting at a given index, and lets the user save the visible item. The page-change
 * callback keeps currentPosition in step with the pager, and both the title/counter display and
 * the download path read mediaItems at that index. On Android 10 and later the download inserts a
 * MediaStore entry and copies the bytes from the item's URL on a background thread, deleting the
 * entry if the copy fails. On older versions it first asks for write-storage permission and then
 * hands the job to the system DownloadManager.
 */
package com.galnenia.ui.gallery

import android.Manifest
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.galnenia.R
import com.galnenia.databinding.ActivityMediaViewBinding
import com.galnenia.utils.MediaItem
import java.net.URL

class MediaViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMediaViewBinding
    private lateinit var mediaItems: List<MediaItem>
    /**
     * Index into mediaItems of the page on screen; it comes from the intent, is then updated by
     * the page callback, and is used directly as an index by updatePageIndicator and
     * downloadCurrentFile.
     */
    private var currentPosition = 0
    private lateinit var viewPager: ViewPager2

    private val TAG = "MediaViewActivity"
    /**
     * Request code that onRequestPermissionsResult compares against, so only this permission
     * request resumes the download.
     */
    private val REQUEST_WRITE_STORAGE = 112

    companion object {
        const val EXTRA_MEDIA_ITEMS = "media_items"
        const val EXTRA_CURRENT_POSITION = "current_position"

        /**
         * The list is copied into an ArrayList because putParcelableArrayListExtra accepts only
         * that type, which also requires MediaItem to be Parcelable.
         */
        fun start(context: Context, mediaItems: List<MediaItem>, position: Int) {
            val intent = Intent(context, MediaViewActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_MEDIA_ITEMS, ArrayList(mediaItems))
            intent.putExtra(EXTRA_CURRENT_POSITION, position)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMediaViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnDownloadText.setText(getString(R.string.download))

        // API 33 added the class-typed overload and deprecated the untyped one. On either branch a
        // missing extra becomes an empty list.
        mediaItems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(EXTRA_MEDIA_ITEMS, MediaItem::class.java) ?: arrayListOf()
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(EXTRA_MEDIA_ITEMS) ?: arrayListOf()
        }
        currentPosition = intent.getIntExtra(EXTRA_CURRENT_POSITION, 0)

        // Finishing here keeps setup from running on an empty list, where updatePageIndicator
        // would index mediaItems[0] and fail.
        if (mediaItems.isEmpty()) {
            finish()
            return
        }

        setupViewPager()
        setupButtons()
        updatePageIndicator()
    }

    private fun setupViewPager() {
        viewPager = binding.viewPager

        val adapter = MediaPagerAdapter(this, mediaItems)
        viewPager.adapter = adapter
        // Passing false jumps straight to the starting page without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false)

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Storing the index here is what makes a later download save the page the user is
                // actually looking at.
                currentPosition = position
                updatePageIndicator()
            }
        })
    }

    private fun setupButtons() {
        binding.btnBack.setOnClickListener {
            finish()
        }

        binding.btnDownload.setOnClickListener {
            checkPermissionAndDownload()
        }
    }

    private fun updatePageIndicator() {
        val currentItem = mediaItems[currentPosition]
        binding.tvTitle.text = currentItem.title
        // The counter is one-based, so index 0 of a five-item list shows "1/5".
        binding.tvPageIndicator.text = "${currentPosition + 1}/${mediaItems.size}"
    }

    private fun checkPermissionAndDownload() {
        // From Android 10 no runtime permission is requested, and the save goes straight through
        // MediaStore. Below that, a denied check starts a permission request, and the download
        // resumes only from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ menggunakan MediaStore API
            downloadCurrentFile()
        } else {
            val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                downloadCurrentFile()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_WRITE_STORAGE)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty grantResults array, as from an interrupted request, is handled the same as
            // a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadCurrentFile()
            } else {
                Toast.makeText(this, getString(R.string.storage_permission_required), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun downloadCurrentFile() {
        // currentPosition is read at call time, so after a permission dialog the item saved is
        // whichever page is shown then.
        val currentItem = mediaItems[currentPosition]

        // This catch covers only failures raised synchronously. Errors inside the copy thread are
        // handled in saveToMediaStore itself.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStore(currentItem)
            } else {
                downloadWithDownloadManager(currentItem)
            }
        } catch (e: Exception) {
            Log.e(TAG, getString(R.string.download_failed_log), e)
            Toast.makeText(this, getString(R.string.download_failed_message, e.message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveToMediaStore(item: MediaItem) {
        try {
            val resolver = contentResolver
            val contentValues = ContentValues()

            val fileName = item.title + getFileExtension(item.uri.toString())
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)

            // The MIME type depends only on the type field, so any value other than "video" is
            // stored as a JPEG image.
            val mimeType = if (item.type == "video") {
                "video/mp4"
            } else {
                "image/jpeg"
            }
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)

            // RELATIVE_PATH exists only from API 29. It places the file under Movies/Galnenia or
            // Pictures/Galnenia.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    if (item.type == "video") {
                        "${Environment.DIRECTORY_MOVIES}/Galnenia"
                    } else {
                        "${Environment.DIRECTORY_PICTURES}/Galnenia"
                    })
            }

            val collection = if (item.type == "video") {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

            // When insert returns null, the let block is skipped and no message is shown.
            val uri = resolver.insert(collection, contentValues)
            uri?.let {
                // The fetch runs off the main thread because Android throws
                // NetworkOnMainThreadException for network access there.
                Thread {
                    try {
                        val url = URL(item.uri.toString())
                        val inputStream = url.openStream()

                        val outputStream = resolver.openOutputStream(it)
                        // use closes both streams even when the copy throws. A null output stream
                        // makes output!! throw, which the catch below handles by deleting the new
                        // entry.
                        inputStream.use { input ->
                            outputStream.use { output ->
                                input.copyTo(output!!)
                            }
                        }

                        // Toasts must be shown from the UI thread, so both outcomes are posted
                        // back with runOnUiThread.
                        runOnUiThread {
                            Toast.makeText(
                                this@MediaViewActivity,
                                getString(R.string.saved_to_gallery),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            Toast.makeText(
                                this@MediaViewActivity,
                                getString(R.string.download_failed_message, e.message),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Hapus entry MediaStore jika gagal
                        resolver.delete(it, null, null)
                    }
                }.start()
            }
        } catch (e: Exception) {
            // Reached only for failures while building the values or inserting the entry. Once the
            // thread has started, errors stay inside it.
            Log.e(TAG, getString(R.string.save_failed_log), e)
            Toast.makeText(this, getString(R.string.save_failed_message, e.message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun downloadWithDownloadManager(item: MediaItem) {
        // The system service performs the transfer, so this method returns right after enqueue.
        // The file lands in Movies/Galnenia or Pictures/Galnenia, named from the title plus the
        // derived extension.
        val request = DownloadManager.Request(item.uri)
            .setTitle(item.title)
            .setDescription(getString(R.string.downloading))
            .setDestinationInExternalPublicDir(
                if (item.type == "video") Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
                "Galnenia/${item.title}${getFileExtension(item.uri.toString())}"
            )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)

        // The message reports only that the download was queued; completion appears in the system
        // notification.
        Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show()
    }

    private fun getFileExtension(url: String): String {
        return try {
            // Taken from the path's last segment, not the query. The glasses' URLs (.../raw/video/7)
            // carry no extension: it then follows the media type.
            "." + Uri.parse(url).lastPathSegment.orEmpty().substringAfterLast(".", if (url.contains("/video/")) "mp4" else "jpg")
        } catch (e: Exception) {
            // Used only if parsing throws, and this fallback checks the whole URL string for
            // ".mp4" instead of the last path segment.
            if (url.contains(".mp4")) ".mp4" else ".jpg"
        }
    }
}
