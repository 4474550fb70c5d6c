/*
 * Shows a screen that lists the app's open-source libraries and their licences, using the
 * AboutLibraries library. The activity sets the window title and hands its content to
 * LicensesListContent, which asks OpenSourceLibraries to build a Libs object from the context.
 * Once that object exists, LibrariesList renders one LibraryItem per library. Each item keeps its
 * own remembered state for the chosen licence and for two pending actions. One opens the library's
 * website; the other shows a licence in OpenSourceLicenseDialog, or in the browser when its text
 * is empty but a URL exists.
 */
package com.zenrivo.easysquare.usecases.common

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.entity.Library
import com.mikepenz.aboutlibraries.entity.License
import com.mikepenz.aboutlibraries.ui.compose.util.author
import com.mikepenz.aboutlibraries.ui.compose.util.htmlReadyLicenseContent
import com.mikepenz.aboutlibraries.util.withContext
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.ui.theme.EsqColors
import com.zenrivo.easysquare.ui.theme.EsqCustomOutlinedButton
import com.zenrivo.easysquare.ui.theme.EsqHtmlText
import com.zenrivo.easysquare.ui.theme.typography

/**
 * Lists the open-source libraries of the app with their licences (the library data ships in
 * res/raw/aboutlibraries.json).
 */
class LicensesListActivity : AppCompatActivity() {

    /**
     * The title comes from a string resource, and the whole body of the screen is the Compose tree
     * from LicensesListContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_caption_licenses)
        setContent {
            LicensesListContent()
        }
    }
}

@Composable
fun LicensesListContent() {
    // Fills the screen with the same default background the list uses, so the area below a short
    // list keeps that colour.
    Column(
            modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.colorBackgroundDefault))
    ) {
        // Passes a builder identical to OpenSourceLibraries' default; the Libs object is built
        // later from the composition's context, not here.
        OpenSourceLibraries(librariesBlock = { context ->
            Libs.Builder().withContext(context).build()
        })
    }
}

/**
 * The librariesBlock parameter lets callers choose how Libs is built from a Context; the default
 * builds it with the AboutLibraries builder.
 */
@Composable
fun OpenSourceLibraries(librariesBlock: (Context) -> Libs = { context ->
    Libs.Builder().withContext(context).build()
}) {
    // Holds the built Libs and is null until the effect below has run; it is remembered so the
    // result survives recomposition.
    val libs = remember {
        mutableStateOf<Libs?>(null)
    }

    val context = LocalContext.current
    // The key is the remembered state holder, whose identity stays the same across recompositions,
    // so the builder runs once when this composable enters the composition. Assigning the value
    // triggers the recomposition that shows the list.
    LaunchedEffect(libs) {
        libs.value = librariesBlock(context)
    }

    val libraryList = libs.value?.libraries
    val libraryLicenses = libs.value?.licenses

    // Nothing is drawn while either part is null, so the screen stays empty until loading has
    // finished.
    if (libraryList != null && libraryLicenses != null) {
        LibrariesList(libraries = libraryList, licenses = libraryLicenses)
    }
}

/**
 * The default lazyListState is remembered, so the scroll position persists across recompositions
 * unless a caller passes its own state.
 */
@Composable
fun LibrariesList(
        modifier: Modifier = Modifier,
        lazyListState: LazyListState = rememberLazyListState(),
        contentPadding: PaddingValues = PaddingValues(bottom = 40.dp),
        libraries: List<Library>,
        licenses: Set<License>
) {
    // Each library becomes one lazily composed row, and the default 40 dp bottom padding leaves
    // space after the last item.
    LazyColumn(
            modifier = Modifier.background(colorResource(id = R.color.colorBackgroundDefault)),
            state = lazyListState,
            contentPadding = contentPadding,
    ) {
        items(libraries) { library ->
            LibraryItem(library, licenses)
        }
    }
}

/**
 * Draws one library: its name, version and author, one button per licence and a globe button. The
 * licence set passed in is the full set from Libs, which is used to look up the URL details of the
 * tapped licence.
 */
@Composable
fun LibraryItem(library: Library, licenses: Set<License>) {
    // State is kept per item: the licence tapped last, whether a licence should be shown, and
    // whether the website should be opened on the next composition.
    val libraryLicense = remember { mutableStateOf<License?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    val showGithub = remember { mutableStateOf(false) }


    // Tapping anywhere on the row acts like the globe button. The 0.8 and 0.2 weights split the
    // width; a 400 dp row gives 320 dp to the text column and 80 dp to the button.
    Row(
            modifier = Modifier
                    .clickable { showGithub.value = true },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier
                .weight(0.8f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // Title
            Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name takes weight 1, so it fills whatever the version text leaves and is cut
                // to one line, which keeps the version at the end of the row.
                library.name.let {
                    Text(
                            modifier = Modifier
                                    .padding(start = 16.dp, top = 4.dp)
                                    .weight(1f),
                            text = it,

                            color = EsqColors.onSurface,
                            maxLines = 1,
                            style = MaterialTheme.typography.h6,
                    )
                }
                // Version
                library.artifactVersion?.let {
                    // Shown only when the library has an artifact version.
                    Text(
                            modifier = Modifier
                                    .padding(
                                            end = 16.dp,
                                            top = 4.dp
                                    ),
                            text = it,

                            color = EsqColors.onSurface,
                            style = MaterialTheme.typography.body2,
                    )
                }
            }

            // Author
            if (library.author.isNotBlank()) {
                // Skipped for blank authors, so no empty padded line appears.
                Text(
                        modifier = Modifier.padding(
                                start = 16.dp,
                                top = 2.dp,
                                bottom = 4.dp
                        ),
                        text = library.author,

                        color = EsqColors.onSurface,
                        style = MaterialTheme.typography.body2,
                )
            }

            Row(
                    modifier = Modifier
                            .padding(16.dp),

                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                Column {
                    // Each licence gets a button. A tap records that licence and requests display;
                    // the code further down decides whether it opens in the dialog or as a URL.
                    library.licenses.forEach {
                        EsqCustomOutlinedButton(
                                onClick = {
                                    showDialog.value = true
                                    libraryLicense.value = it
                                },
                                text = it.name,
                                icon = Icons.Filled.TextSnippet
                        )
                    }
                }
            }
        }


        IconButton(
                modifier = Modifier
                        .height(50.dp)
                        .weight(0.2f),
                onClick = {
                    showGithub.value = true
                }
        ) {
            Icon(
                    imageVector = Icons.Filled.Language,
                    contentDescription = null,
                    tint = EsqColors.onSurface
            )
        }


        // Handled during composition. The flag is cleared first, so each tap opens the website
        // once. A null or empty website only clears the flag.
        if (showGithub.value) {
            showGithub.value = false
            library.website?.takeIf {
                it.isNotEmpty()
            }?.let {
                LocalUriHandler.current.openUri(it)
            }
        }

        // Licenses without text are opened via their URL instead of the dialog
        if (showDialog.value) {
            // Matches the tapped licence against the full set by name, not by object. A match
            // whose content is non-null but empty and whose URL is non-empty opens that URL and
            // clears showDialog, so the check below skips the dialog. A licence whose content is
            // null never takes this path.
            licenses.forEach {
                if (it.name == libraryLicense.value?.name && it.licenseContent != null && it.licenseContent!!.isEmpty() && it.url != null && it.url!!.isNotEmpty()) {

                    LocalUriHandler.current.openUri(it.url!!)
                    showDialog.value = false
                }
            }
        }
        // Reached only when no URL fallback matched. Dismissing the dialog resets the flag, while
        // libraryLicense keeps its value until the next tap.
        if (showDialog.value) {
            OpenSourceLicenseDialog(
                    license = libraryLicense.value,
                    onDismiss = {
                        showDialog.value = false
                    }
            )
        }
    }
}


/**
 * Shows one licence's text in a scrollable alert dialog, and visibility is left entirely to the
 * caller through onDismiss.
 */
@Composable
fun OpenSourceLicenseDialog(
        license: License?,
        onDismiss: () -> Unit,
) {
    // Remembered so the scroll position holds across recompositions while the dialog stays open.
    val scrollState = rememberScrollState()
    // A back press, an outside tap and the OK button all go through onDismiss, so only the
    // caller's flag closes the dialog. With usePlatformDefaultWidth off, the dialog is not held to
    // the platform's default width, and the 16 dp padding keeps a margin around it.
    AlertDialog(
            onDismissRequest = { onDismiss() },
            confirmButton = {
                TextButton(
                        onClick = { onDismiss() },
                ) {
                    Text(text = stringResource(id = android.R.string.ok))
                }
            },
            modifier = Modifier.padding(16.dp),

            text = {
                Column(modifier = Modifier
                        .verticalScroll(scrollState),
                ) {
                    // A null licence shows a fixed message. Otherwise the HTML-prepared text is
                    // rendered as formatted text, falling back to an empty string when that text
                    // is null.
                    if (license == null) {
                        Text(
                                text = "License text missing!",
                                color = EsqColors.onSurface,
                                style = typography.body1,
                        )
                    } else {
                        // To show Html formatted text.
                        EsqHtmlText(
                                license.htmlReadyLicenseContent ?: "",
                                color = EsqColors.onSurface
                        )
                    }
                }
            },

            backgroundColor = EsqColors.background,
            contentColor = EsqColors.gray63,
            properties = DialogProperties(
                    usePlatformDefaultWidth = false,
            ),
    )
}
