/*
 * Shows a swipeable list of photos and videos, one page per MediaItem, with Glide drawing each
 * item into an ImageView. Each bind first resets the page to image mode; for items whose type is
 * "video" it draws a still frame with a play icon, and a tap on that icon hands the same holder to
 * playVideo. playVideo moves the page into video mode and attaches a MediaController. Its
 * VideoView listeners then move the page back to image mode when playback completes or fails, and
 * show or hide the spinner while buffering. updateItems replaces the list and rebinds every page.
 */
package com.galnenia.ui.gallery

import android.media.MediaPlayer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.galnenia.R
import com.galnenia.utils.MediaItem
import kotlin.math.min

class MediaPagerAdapter(
    private val activity: MediaViewActivity,
    private var items: List<MediaItem>
) : RecyclerView.Adapter<MediaPagerAdapter.ViewHolder>() {

    private val TAG = "MediaPagerAdapter"

    /**
     * Holds the views of one page, looked up once per inflated layout and reused each time
     * RecyclerView rebinds the holder to another position.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val videoView: VideoView = view.findViewById(R.id.videoView)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val playIcon: ImageView = view.findViewById(R.id.playIcon)
        val errorText: TextView = view.findViewById(R.id.errorText)
        val videoContainer: FrameLayout = view.findViewById(R.id.videoContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_media_view_pager, parent, false)
        return ViewHolder(view)
    }

    /**
     * Pages are recycled, so every bind must undo whatever a previous item or playback left
     * visible before loading the new one.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // 重置所有状态
        holder.apply {
            progressBar.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            videoContainer.visibility = View.GONE
            playIcon.visibility = View.GONE
            errorText.visibility = View.GONE
        }

        Log.d(TAG, "绑定项 position=$position, uri=${item.uri}")

        // Only the exact string "video" takes the video path; any other type, including unknown
        // ones, is loaded as an image.
        if (item.type == "video") {
            // Glide's frame option is given in microseconds, so 1000000 asks for the frame at one
            // second into the video as the thumbnail.
            Glide.with(holder.itemView.context)
                .asBitmap()
                .load(item.uri)
                .apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .frame(1000000)
                    .centerInside())
                .into(holder.imageView)

            holder.playIcon.visibility = View.VISIBLE
            // The listener is replaced on every bind, so a tap always plays the item currently
            // bound to this holder.
            holder.playIcon.setOnClickListener {
                playVideo(holder, item)
            }
        } else {
            Glide.with(holder.itemView.context)
                .load(item.uri)
                .apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerInside())
                .into(holder.imageView)
        }
    }

    /**
     * Switches the page to video mode, hiding the thumbnail and showing the spinner until the
     * player is prepared.
     */
    private fun playVideo(holder: ViewHolder, item: MediaItem) {
        holder.apply {
            imageView.visibility = View.GONE
            playIcon.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            videoContainer.visibility = View.VISIBLE
            errorText.visibility = View.GONE

            val mediaController = MediaController(itemView.context)
            mediaController.setAnchorView(videoContainer)
            videoView.setMediaController(mediaController)

            // The video fills the container until its real size is reported; the size listener
            // below then replaces these params.
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = android.view.Gravity.CENTER
            }
            videoView.layoutParams = layoutParams

            videoView.setVideoURI(item.uri)
            Log.d(TAG, "开始播放视频: ${item.uri}")

            // Playback is set up only here because the MediaPlayer instance exists once
            // preparation is done.
            videoView.setOnPreparedListener { mp ->
                progressBar.visibility = View.GONE
                Log.d(TAG, "视频准备完成，开始播放")

                // 按容器尺寸等比缩放视频
                mp.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
                    val viewWidth = videoContainer.width
                    val viewHeight = videoContainer.height

                    // Container sizes read 0 before layout and video sizes can be reported as 0,
                    // so resizing is skipped then to avoid dividing by zero.
                    if (viewWidth > 0 && viewHeight > 0 && videoWidth > 0 && videoHeight > 0) {
                        val widthRatio = viewWidth.toFloat() / videoWidth
                        val heightRatio = viewHeight.toFloat() / videoHeight
                        // Taking the smaller ratio fits the whole frame inside the container, e.g.
                        // a 1080x1920 container and 1920x1080 video give 0.5625, so the view
                        // becomes 1080x607.
                        val scale = min(widthRatio, heightRatio)

                        val newWidth = (videoWidth * scale).toInt()
                        val newHeight = (videoHeight * scale).toInt()

                        val params = FrameLayout.LayoutParams(
                            newWidth,
                            newHeight
                        ).apply {
                            gravity = android.view.Gravity.CENTER
                        }
                        videoView.layoutParams = params
                        videoView.requestLayout()
                    }
                }

                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                mp.isLooping = false

                // On completion the page returns to its thumbnail and play icon so the user can
                // tap to start again.
                mp.setOnCompletionListener {
                    Log.d(TAG, "视频播放完成")
                    videoContainer.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    playIcon.visibility = View.VISIBLE
                    videoView.stopPlayback()
                }

                videoView.start()
            }

            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and this in-page message is used instead.
            videoView.setOnErrorListener { _, what, extra ->
                progressBar.visibility = View.GONE
                videoContainer.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                playIcon.visibility = View.VISIBLE
                errorText.visibility = View.VISIBLE
                errorText.text = "视频加载失败\n尝试下载后观看"
                Log.e(TAG, "视频播放错误: what=$what, extra=$extra")
                true
            }

            // Only buffering start and end are acted on; returning false leaves the event
            // unconsumed.
            videoView.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        progressBar.visibility = View.VISIBLE
                        Log.d(TAG, "视频缓冲开始")
                    }
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        progressBar.visibility = View.GONE
                        Log.d(TAG, "视频缓冲结束")
                    }
                }
                false
            }

            // This start is requested before preparation finishes; VideoView begins playback once
            // prepared, and the prepared listener calls start again.
            videoView.start()
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * notifyDataSetChanged rebinds all visible pages, which resets any page that was playing back
     * to its thumbnail.
     */
    fun updateItems(newItems: List<MediaItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
