/*
 * Renders each lazy-list row for a tutorial video: invoke finds the video by index, draws its card
 * and wires the click to open its link.
 */
package com.dallevio.app.ui.core

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TutorialVideoItemContent(
    private val items: List<MyShopTutorialVideo>,
    private val languageBangla: Boolean,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        // The card's position is index + 1, so index 0 shows as 1.
        TutorialVideoCard(
            index + 1,
            video,
            languageBangla,
            {
                // Captures this row's video, so each click opens its own url.
                openMyShopTutorial(context, video.url, languageBangla)
            }
        )
    }
}
