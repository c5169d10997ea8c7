package com.qualerex.team.ui.partner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.qualerex.team.ui.Loading
import com.qualerex.team.ui.theme.os

/**
 * Holds the Compose lambda instances shared by the partner app screens.
 */
internal object ComposableSingletonsPartnerAppKt {
    /**
     * Each label here is also its own shared instance, separate from any value with equal text in
     * the account screen holder.
     */
    internal val lambda614355769: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val lambda1617722716: @Composable RowScope.() -> Unit = {
        Text(
            text = "Share",
        )
    }

    internal val lambda745868752: @Composable RowScope.() -> Unit = {
        Text(
            text = "QR",
        )
    }

    internal val lambda1630841919: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy",
        )
    }

    /**
     * Repeats the "QR" text of an earlier value as its own instance, so the two labels change
     * independently.
     */
    internal val lambda1669028359: @Composable RowScope.() -> Unit = {
        Text(
            text = "QR",
        )
    }

    internal val lambda460632608: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not now",
        )
    }

    internal val lambda1029549238: @Composable () -> Unit = {
        Text(
            text = "Introducer terms",
        )
    }

    /**
     * The ColumnScope receiver fits column-based content slots, and os.ink2 is read each time this
     * composes.
     */
    internal val lambda986431703: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Our network is approving your introducer arrangement. You can introduce clients now; your shares are paid once it is approved.",
            color = os.ink2,
        )
    }

    internal val lambda2002084454: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val lambda1413605023: @Composable ColumnScope.() -> Unit = {
        Loading()
    }

    internal val lambda1783925790: @Composable RowScope.() -> Unit = {
        Text(
            text = "I accept these terms",
        )
    }
}
