/*
 * Supplies the fixed list of tutorial pages, each pairing a drawable with a title id and a
 * description id. The list order is the page order shown by TutorialFragment.
 */
package com.galnenia.ui.settings

import com.galnenia.R

/**
 * 教程数据提供者
 */
object TutorialDataProvider {

    fun getTutorialList(): List<TutorialData> {
        // A new list is built on each call. Adding or removing an entry changes the page count and
        // the wrap-around point in TutorialFragment.
        return listOf(
            TutorialData(
                R.drawable.tutorial1,
                R.string.tutorial_1_title,
                R.string.tutorial_1_desc
            ),
            TutorialData(
                R.drawable.tutorial2,
                R.string.tutorial_2_title,
                R.string.tutorial_2_desc
            ),
            TutorialData(
                R.drawable.tutorial3,
                R.string.tutorial_3_title,
                R.string.tutorial_3_desc
            ),
            TutorialData(
                R.drawable.tutorial4,
                R.string.tutorial_4_title,
                R.string.tutorial_4_desc
            ),
            TutorialData(
                R.drawable.tutorial5,
                R.string.tutorial_5_title,
                R.string.tutorial_5_desc
            )
        )
    }
}
