/*
 * Reusable composable lambdas for slots on the production screen: loading content, two
 * corrected-amount labels, a spacer for lazy lists and a drawn arrow icon. Because they are vals
 * on an object, each slot gets the same lambda instance wherever it is passed.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

import com.dallevio.app.ui.core.LoadingText

object BusinessProductionLabels {
    val loadingContent: @Composable () -> Unit = {
        LoadingText()
    }
    val correctedSaleAmountLabel: @Composable () -> Unit = {
        Text("Corrected Sale Amount")
    }
    val correctedReceivedAmountLabel: @Composable () -> Unit = {
        Text("Corrected Received Amount")
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as item content in a lazy list,
     * where it adds a 4dp vertical gap.
     */
    val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
    /**
     * The RowScope receiver matches Row-based content slots such as a button's content, so the
     * arrow can be the whole button body.
     */
    val arrowIconButtonContent: @Composable RowScope.() -> Unit = {
        Canvas(
            modifier = Modifier.size(28.dp)
        ) {
            // Arrow shape defined on a 24x24 grid, scaled to the canvas size
            val unitWidth = size.width / 24f
            // On the 28dp canvas each unit is 28/24, about 1.17dp, so the tip at x=23 lands near
            // 26.8dp and the shape nearly fills the box.
            val unitHeight = size.height / 24f
            // The outline runs from the lower-left tail to the tip at the right middle, then to
            // the upper left, then in to a notch meeting at (17,12). The result is a
            // right-pointing arrow with a cut-in base.
            val path = Path().apply {
                moveTo(2.01f * unitWidth, 21f * unitHeight)
                lineTo(23f * unitWidth, 12f * unitHeight)
                lineTo(2.01f * unitWidth, 3f * unitHeight)
                lineTo(2f * unitWidth, 10f * unitHeight)
                lineTo(17f * unitWidth, 12f * unitHeight)
                lineTo(2f * unitWidth, 14f * unitHeight)
                close()
            }
            // Drawn with the default fill style in solid white.
            drawPath(
                path = path,
                color = Color.White
            )
        }
    }
}
