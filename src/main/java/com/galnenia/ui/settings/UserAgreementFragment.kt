/*
 * Shows the user agreement screen through view binding, with a back button that pops the
 * navigation stack.
 */
package com.galnenia.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galnenia.databinding.FragmentUserAgreementBinding

class UserAgreementFragment : Fragment() {

    private var _binding: FragmentUserAgreementBinding? = null
    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView, so it is
     * only valid while the view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentUserAgreementBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            findNavController().navigateUp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the fragment drop its view hierarchy once the view is
        // destroyed, while the fragment itself may live on.
        _binding = null
    }
}
