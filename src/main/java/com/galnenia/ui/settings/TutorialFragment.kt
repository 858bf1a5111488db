/*
 * Pages through the tutorial list one entry at a time, wrapping around at both ends. currentIndex
 * is the only page state. The next and previous actions update it and then call updateDisplay,
 * which fills in the image, title, description and page counter.
 */
package com.galnenia.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galnenia.R
import com.galnenia.databinding.FragmentTutorialBinding

/**
 * 教程使用指南Fragment
 */
class TutorialFragment : Fragment() {

    private var _binding: FragmentTutorialBinding? = null
    private val binding get() = _binding!!

    /**
     * This index lives on the fragment rather than the view, so it survives the view being
     * rebuilt. It is not saved in the Bundle.
     */
    private var currentIndex = 0
    /**
     * The list is loaded once per fragment instance and must not be empty, because the modulo
     * steps below divide by its size.
     */
    private val tutorialList = TutorialDataProvider.getTutorialList()

    companion object {
        private const val TAG = "TutorialFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 返回按钮
        binding.btnBack.setOnClickListener {
            findNavController().navigateUp()
        }

        // 初始化显示
        updateDisplay(currentIndex)

        // 点击卡片或图片进入下一页
        binding.cardView.setOnClickListener {
            nextPage()
        }

        // 图片点击也进入下一页
        binding.ivTutorialImage.setOnClickListener {
            nextPage()
        }

        // 上一页
        binding.btnPrev.setOnClickListener {
            prevPage()
        }

        // 下一页
        binding.btnNext.setOnClickListener {
            nextPage()
        }
    }

    /**
     * 显示下一页
     */
    private fun nextPage() {
        // With 5 entries, index 4 wraps to (4 + 1) % 5 = 0.
        currentIndex = (currentIndex + 1) % tutorialList.size
        updateDisplay(currentIndex)
    }

    /**
     * 显示上一页
     */
    private fun prevPage() {
        // Adding the size keeps the value non-negative. From index 0 with 5 entries, (0 - 1 + 5) %
        // 5 = 4, which is the last page.
        currentIndex = (currentIndex - 1 + tutorialList.size) % tutorialList.size
        updateDisplay(currentIndex)
    }

    /**
     * 更新显示内容
     */
    private fun updateDisplay(index: Int) {
        val tutorial = tutorialList[index]

        binding.ivTutorialImage.setImageResource(tutorial.imageRes)
        binding.tvTutorialTitle.text = getString(tutorial.titleRes)
        binding.tvTutorialDesc.text = getString(tutorial.descRes)

        // 更新页码指示器
        val pageText = getString(R.string.tutorial_page_indicator, index + 1, tutorialList.size)
        binding.tvPageIndicator.text = pageText
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
