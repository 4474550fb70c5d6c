/*
 * Ties Compose Material to the app's resources through a theme built from resource colours plus
 * EsqColors, a top bar in the primary colours, and a converter from styled string resources to
 * AnnotatedString. Resource colours are read during composition, so they follow the current
 * configuration.
 */
package com.zenrivo.easysquare.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.lightColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import com.zenrivo.easysquare.R

/**
 * The app's Material theme for Compose screens, in the brand colours of the resources.
 */
@Composable
fun EasySquareComposeTheme(content: @Composable () -> Unit) {
    // Slots not set here, such as surface and onPrimary, keep Material's light defaults.
    val colors = lightColors(
        primary = colorResource(R.color.colorPrimary),
        primaryVariant = colorResource(R.color.colorPrimaryDark),
        secondary = colorResource(R.color.colorAccent),
        background = EsqColors.background,
        onSurface = EsqColors.onSurface,
        error = colorResource(R.color.color_error)
    )
    MaterialTheme(colors = colors, typography = Typography, content = content)
}

@Composable
fun ESQTopAppBar(
    titleString: String,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit
) {
    // contentColor also becomes the content colour of the navigation and action slots, so their
    // icons are tinted with color_on_primary.
    TopAppBar(
        title = { Text(text = titleString) },
        navigationIcon = navigationIcon,
        actions = actions,
        backgroundColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.color_on_primary)
    )
}

/**
 * A string resource with its styling (bold, italic, underline) as an AnnotatedString.
 */
@Composable
fun annotatedStringResource(id: Int): AnnotatedString {
    // getText, unlike getString, keeps the spans that tags such as <b> in the string resource
    // create.
    val text = LocalContext.current.resources.getText(id)
    if (text !is Spanned) {
        return AnnotatedString(text.toString())
    }
    return buildAnnotatedString {
        append(text.toString())
        // Spans of every type are read, but only StyleSpan and UnderlineSpan become styles.
        // Example: 'Hi <b>you</b>' has a bold StyleSpan from 3 to 6, so those three characters get
        // FontWeight.Bold.
        for (span in text.getSpans(0, text.length, Any::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            when (span) {
                is StyleSpan -> when (span.style) {
                    Typeface.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                    Typeface.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                    // A NORMAL StyleSpan matches no branch and adds nothing.
                    Typeface.BOLD_ITALIC -> addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic), start, end)
                }
                is UnderlineSpan -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
            }
        }
    }
}
