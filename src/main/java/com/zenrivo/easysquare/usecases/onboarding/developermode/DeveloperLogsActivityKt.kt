/*
 * Compose UI for the log screen. LogsContent reads EsqLog.logs and shows it in a lazy column, last
 * element at the top, with 48dp of bottom padding. LogLineComponent draws each entry as one small
 * overline text whose padding depends on whether the category is APPINFO. Its color is chosen from
 * severity first and then from category.
 */
@file:JvmName("DeveloperLogsActivityKt")

package com.zenrivo.easysquare.usecases.onboarding.developermode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.ui.theme.EsqColors
import com.zenrivo.easysquare.util.esqlog.EsqLog
import com.zenrivo.easysquare.util.esqlog.EsqLogData
import com.zenrivo.easysquare.util.esqlog.LogCategory
import com.zenrivo.easysquare.util.esqlog.LogSeverity

@Composable
fun LogsContent() {
    val logs = EsqLog.logs
    LazyColumn(
        Modifier.run {
            background(colorResource(R.color.background_develop_logs))
                .padding(0.dp, 0.dp, 0.dp, 48.dp)
                .fillMaxHeight()
        }
    ) {
        // asReversed is a reversed view of the list, not a copy, so the last element of logs is
        // drawn first.
        items(logs.asReversed()) { logLine ->
            LogLineComponent(logLine)
        }
    }
}

@Composable
fun LogLineComponent(logLine: EsqLogData.LogLine) {
    // Whatever LogLine's toString produces is shown word for word.
    val text = logLine.toString()
    val severity = logLine.severity
    val category = logLine.category

    // APPINFO lines are drawn tighter, with 8dp start and 2dp vertical padding instead of 12dp and
    // 4dp.
    val isAppInfo = (category == LogCategory.APPINFO)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight makes the text take the row's remaining width, so long lines wrap instead of
        // overflowing.
        Text(
            text = text,
            Modifier
                .weight(1f)
                .padding(
                    (if (isAppInfo) 8.dp else 12.dp),
                    (if (isAppInfo) 2.dp else 4.dp),
                    0.dp,
                    (if (isAppInfo) 2.dp else 4.dp)
                ),
            color = when {
                // Severity is checked before category, so an ERROR line in the REQUEST category is
                // shown in alertRed, not infoBlue.
                severity == LogSeverity.ERROR      -> EsqColors.alertRed
                category == LogCategory.REQUEST    -> EsqColors.infoBlue
                category == LogCategory.INTERACTION -> EsqColors.interactionGreen
                else                                -> EsqColors.background
            },
            style = MaterialTheme.typography.overline
        )
    }

}
