/*
 * Shows a remote-control screen whose seven buttons each send one key through GDBleSdk. Each click
 * listener wraps handleButtonClick in requireConnection, and handleButtonClick flashes the button,
 * looks up its key in buttonKeys by view id, sends it and shows a toast. The binding and the
 * main-thread handler are shared state: the binding exists only between onCreateView and
 * onDestroyView, which clears pending handler callbacks before nulling it.
 */
package com.galnenia.ui.remote

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.navigation.Navigation
import com.calterio.ble.GDBleKey
import com.calterio.ble.GDBleSdk
import com.galnenia.R
import com.galnenia.databinding.FragmentRemoteBinding
import com.galnenia.ui.base.BaseFragment

class RemoteFragment : BaseFragment() {

    private var _binding: FragmentRemoteBinding? = null
    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView sets
     * _binding to null.
     */
    private val binding get() = _binding!!
    /**
     * Tied to the main looper so the delayed fade-in runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRemoteBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.titleText.setText(getString(R.string.remote_title))
        
        setupButtonListeners()
    }

    override fun navigateToDeviceFragment() {
        // Any exception from requireView or navigate is caught and printed, so a failed navigation
        // leaves the screen unchanged.
        try {
            Navigation.findNavController(requireView()).navigate(R.id.navigation_device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Listeners differ only in their action label; the key sent comes from buttonKeys by view id,
     * so a new button needs both a listener here and a map entry.
     */
    private fun setupButtonListeners() {
        binding.btnUp.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_up))
            }
        }
        binding.btnDown.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_down))
            }
        }
        binding.btnLeft.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_left))
            }
        }
        binding.btnRight.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_right))
            }
        }
        binding.btnCenter.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_center))
            }
        }
        binding.btnBack.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_back))
            }
        }
        binding.btnHome.setOnClickListener {
            requireConnection {
                handleButtonClick(it, getString(R.string.remote_action_home))
            }
        }
    }

    private fun handleButtonClick(view: View, action: String) {
        animateButtonPress(view)
        // getValue throws if the clicked view's id has no entry, so every button routed here must
        // appear in buttonKeys.
        GDBleSdk.sendKey(buttonKeys.getValue(view.id))
        showSendingCommandToast(action)
    }

    /** 每个按钮发送到眼镜的按键 */
    private val buttonKeys = mapOf(
        R.id.btnUp to GDBleKey.UP, R.id.btnDown to GDBleKey.DOWN, R.id.btnLeft to GDBleKey.LEFT,
        R.id.btnRight to GDBleKey.RIGHT, R.id.btnCenter to GDBleKey.CENTER, R.id.btnBack to GDBleKey.BACK,
        R.id.btnHome to GDBleKey.HOME,
    )

    private fun showSendingCommandToast(action: String) {
        Toast.makeText(requireContext(), getString(R.string.sending_command, action), Toast.LENGTH_SHORT).show()
    }

    private fun animateButtonPress(view: View) {
        val fadeOut = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out).apply {
            duration = 100
        }
        val fadeIn = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in).apply {
            duration = 100
        }
        
        // 使用 fadeOut/fadeIn 作为闪烁效果
        view.startAnimation(fadeOut)
        // The fade-in is posted 100 ms later, matching the fade-out duration, so the two run back
        // to back as one blink.
        handler.postDelayed({
            view.startAnimation(fadeIn)
        }, 100)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping queued callbacks keeps a pending fade-in from running against a destroyed view.
        handler.removeCallbacksAndMessages(null)
        _binding = null
    }
}
