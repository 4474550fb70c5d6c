/*
 * Shows a closable information panel for one or more form pins on a map, hosted as a classic
 * Android view through AbstractComposeView so that view-based screens can add it. Content renders
 * ModalMapBottomSheet, which picks a layout by pin count, by whether every pin shares one address,
 * and by the owning activity's full-screen flag. Tapping a pin goes through openForm, which moves
 * the FormActivity's pager and calls into its view models. Tapping a navigation control goes
 * through openNavigationIntent, which hands the address to the Google Maps app. The close buttons
 * clear showInformationBox, which is what keeps the panel hidden on later recompositions.
 */
package com.zenrivo.easysquare.usecases.box.map

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.boxlist.Address
import com.zenrivo.easysquare.usecases.box.FormActivity

/**
 * JvmOverloads generates only the (context, activity, pinList, showBox) and (context, activity,
 * pinList, showBox, attrs) constructors, so there is no (Context, AttributeSet) form for XML
 * inflation. The lint suppression covers that, and the view has to be built in code with its pins
 * passed in.
 */
@SuppressLint("ViewConstructor")
class MapBottomSheet @JvmOverloads constructor(
    context: Context,
    val activity: FormActivity?,
    pinList: List<FormPin>,
    showBox: Boolean,
    attrs: AttributeSet? = null
) : AbstractComposeView(context, attrs) {

    /**
     * Holds the constructor's list as given. Every layout branch reads it by index, and
     * allAddressesAreEqual reads element 0, so that function may only run when the list is
     * non-empty.
     */
    val formPinList: List<FormPin> = pinList
    /**
     * Plain property, not Compose state, so assigning it does not by itself schedule a
     * recomposition; the close handlers pair it with a write to showDialog for that.
     */
    var showInformationBox: Boolean = showBox

    @Composable
    override fun Content() {
        ModalMapBottomSheet()
    }

    @Composable
    fun ModalMapBottomSheet() {

        // remember keeps this state object across recompositions of this view, so writes to it
        // trigger a new pass.
        val showDialog = remember { mutableStateOf(true) }

        // Show the sheet whenever it is composed
        showDialog.value = true
        if (formPinList.isNotEmpty()) allAddressesAreEqual()

        // The navigation row gets a 16dp start and bottom inset only for a single pin; in the
        // multi-pin header it already sits inside a Row that has its own 16dp start padding.
        var padding = PaddingValues(0.dp)
        if (formPinList.size == 1) {
            padding = PaddingValues(
                start = 16.dp,
                end = 0.dp,
                bottom = 16.dp,
                top = 0.dp
            )
        }

        // Windowed size: a 400dp wide card whose height grows with its content from 100dp up to
        // 524dp, centred by default.
        var modifier = Modifier
            .width(400.dp)
            .heightIn(min = 100.dp, max = 524.dp)
            .background(Color.White)
        var alignment = Alignment.Center

        // The comparison with true means a null activity or null boxViewModel counts as not full
        // screen here. In full screen the card spans the width, 184–250dp tall for one pin or
        // 250–320dp for several, and hugs the bottom.
        if (activity?.boxViewModel?.isFullScreen == true) {
            modifier = if (formPinList.size == 1) {
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 184.dp, max = 250.dp)
                    .background(Color.White)
            }
            else{
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 250.dp, max = 320.dp)
                    .background(Color.White)
            }

            padding = if (formPinList.size == 1) {
                PaddingValues(
                    start = 16.dp,
                    end = 0.dp,
                    bottom = 16.dp,
                    top = 0.dp
                )
            } else {
                PaddingValues(0.dp)
            }
            alignment = Alignment.BottomEnd

        }

        // A close tap sets showDialog to false, which schedules a recomposition; that pass resets
        // showDialog to true at the top, so it is showInformationBox, now false, that keeps the
        // panel from being drawn again.
        if (showDialog.value && showInformationBox) {
            // Create transparent box
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = if (activity?.boxViewModel?.isFullScreen == false) {
                    // Only an explicit false centres the card. A null activity or null
                    // boxViewModel falls through to BottomStart, even though the sizing above then
                    // stays at the windowed 400dp card.
                    Alignment.Center
                } else {
                    Alignment.BottomStart
                }
            ) {
                Box(
                    modifier = modifier,contentAlignment = alignment
                ) {

                    if (formPinList.size > 1) {
                        // When all pins share one address, that address and its navigation row are
                        // shown once in the header, and the list rows below leave it out.
                        if (allAddressesAreEqual()) {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // if addresses are equal -> show big close display
                                Row(
                                    modifier = Modifier.padding(16.dp, 8.dp, 0.dp, 8.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column {
                                        Row {
                                            Text(
                                                text = "${formPinList.size} " + stringResource(id = R.string.mapPinInfos_entrysFound),
                                                style = MaterialTheme.typography.h6
                                            )
                                            Spacer(modifier = Modifier.weight(1f))
                                            IconButton(
                                                onClick = {
                                                    showDialog.value = false
                                                    showInformationBox = false
                                                },
                                                modifier = Modifier
                                            ) {
                                                Icon(Icons.Filled.Close, contentDescription = null)
                                            }
                                        }
                                        // Any pin would do here because the addresses were just
                                        // found equal, so the first one stands for all of them.
                                        val pin = formPinList[0]
                                        Text(
                                            text = "${pin.form?.address?.street},",
                                            style = MaterialTheme.typography.body1
                                        )
                                        Text(
                                            text = "${pin.form?.address?.postcode} ${pin.form?.address?.city}",
                                            style = MaterialTheme.typography.body1
                                        )
                                        Spacer(
                                            modifier = Modifier.height(8.dp)
                                        )

                                        AddNavigationButton_Row(padding, pin.form?.address)
                                    }
                                }
                                Divider(color = Color.Gray, thickness = 0.5.dp)
                                MapPinList()
                            }
                        } else {
                            // With differing addresses, the header carries only the count and the
                            // close button; each list row shows its own address and navigation
                            // button.
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // else -> show small close display
                                Row(
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        text = "${formPinList.size} " + stringResource(id = R.string.mapPinInfos_entrysFound),
                                        modifier = Modifier.padding(16.dp, 16.dp),
                                        style = MaterialTheme.typography.h6
                                    )
                                    Spacer(modifier = Modifier.weight(1f))
                                    IconButton(
                                        onClick = {
                                            showDialog.value = false
                                            showInformationBox = false
                                        },
                                        modifier = Modifier.padding(8.dp, 8.dp)
                                    ) {
                                        Icon(Icons.Filled.Close, contentDescription = null)
                                    }
                                }
                                Divider(color = Color.Gray, thickness = 0.5.dp)
                                MapPinList()
                            }
                        }
                    } else if (formPinList.size == 1) {
                        //if list size == 1 -> show defined container
                        val pin = formPinList[0]

                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                verticalAlignment = Alignment.Top
                            ) {
                                // Both children carry weights, so the row is split 2.65 : 0.35. On
                                // a 400dp card that gives about 353dp for the title and 47dp for
                                // the close button. The non-null assertion requires the pin to
                                // carry a form.
                                Text(
                                    text = pin.form!!.title,
                                    modifier = Modifier
                                        .padding(16.dp, 16.dp, 0.dp, 0.dp)
                                        .weight(2.65f),
                                    style = MaterialTheme.typography.h6,
                                )
                                IconButton(
                                    onClick = {
                                        showDialog.value = false
                                        showInformationBox = false
                                    },
                                    modifier = Modifier.weight(0.35f)
                                ) {
                                    Icon(Icons.Filled.Close, contentDescription = null)
                                }
                            }

                            val subtitle = pin.form?.subtitle
                            // A null or empty subtitle produces no Text at all, so no empty line
                            // is reserved.
                            if (!subtitle.isNullOrEmpty()) {
                                Text(
                                    text = subtitle,
                                    modifier = Modifier.padding(16.dp, 0.dp, 0.dp, 0.dp),
                                    style = MaterialTheme.typography.subtitle1
                                )
                            }
                            Spacer(
                                modifier = Modifier.height(16.dp)
                            )
                            // Tapping the address block opens the pin's form via openForm, the
                            // same action as tapping a list row in the multi-pin layouts.
                            Row(
                                modifier = Modifier.clickable {
                                    openForm(pin)
                                },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                Column(
                                    modifier = Modifier
                                        .padding(16.dp, 0.dp, 0.dp, 0.dp)
                                ) {
                                    Text(
                                        text = "${pin.form?.address?.street},",
                                        style = MaterialTheme.typography.body1
                                    )

                                    Text(
                                        text = "${pin.form?.address?.postcode} ${pin.form?.address?.city}",
                                        style = MaterialTheme.typography.body1
                                    )
                                }
                                Spacer(modifier = Modifier.weight(1f))
                                IconButton(
                                    onClick = {}
                                ) {
                                    Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null)
                                }

                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            AddNavigationButton_Row(padding, pin.form?.address)
                        }
                    }
                }
            }
        }
    }


    @Composable
    fun MapPinList() {
        // The lazy list composes only the rows that are visible, and it scrolls within the height
        // cap set on the enclosing card.
        LazyColumn {
            itemsIndexed(formPinList) { _, item ->
                ListEntry(item)
            }
        }
    }

    /**
     * Reacts to a tap on a pin. If the pin's form is already the one shown in windowed mode, it
     * only switches the pager back to its first page. Otherwise, if the box view model knows the
     * form, it switches pages when windowed and asks the activity to open that form head. Pins
     * whose forms the box does not contain are ignored.
     */
    fun openForm(item: FormPin) {

        // Requires a non-null activity and boxViewModel; the double-bang assertion throws
        // NullPointerException if either is missing.
        val openFullscreenBottomsheet =
            activity?.boxViewModel?.isFullScreen!!

        // Example: windowed, the activity's formID is 7, and the tapped pin's form id is 7, so the
        // pager goes to page 0 and onFormHeadClicked is not called. With id 9, the second branch
        // runs instead.
        if (!openFullscreenBottomsheet && (item.form.id == activity!!.formViewModel.formID)) {
            // if form info is visible -> change page to overview
            this.activity.fragmentPager.currentItem = 0
        } else if (this.activity!!.boxViewModel!!.containsForm(item.form.id)) {
            // if form info is visible -> change page to overview
            if (!this.activity.boxViewModel!!.isFullScreen && this.activity.fragmentPager != null)
                // In full screen the pager is left alone and only the form head is opened.
                this.activity.fragmentPager.currentItem = 0

            // Passes the box view model's current quick-mark flag along with the form id; that
            // flag must be non-null here or the assertion throws.
            this.activity.onFormHeadClicked(
                item.form.id,
                this.activity.boxViewModel?.isQuickMarked!!
            )
        }
    }

    /**
     * Compares each pin after the first against the first pin's address, using the trimmed
     * toString() of both, and returns false at the first mismatch. Example: addresses A, A, B
     * gives true at index 1 and then false at index 2, so the result is false. A single pin never
     * enters the comparison and yields false. Two null addresses both stringify to "null" and
     * count as equal.
     */
    private fun allAddressesAreEqual(): Boolean {
        val treatedAddress = formPinList[0].form?.address.toString().trim()
        var isEqual = false
        formPinList.forEachIndexed { index, pin ->
            if (index > 0) {
                isEqual = pin.form?.address.toString().trim() == treatedAddress
                // one differing address is enough
                if (!isEqual) return false
            }
        }
        return isEqual
    }

    @Composable
    fun ListEntry(item: FormPin) {
        Row(
            modifier = Modifier
                .padding(0.dp, 0.dp, 0.dp, 0.dp)
                .clickable {
                    openForm(item)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Recomputed for every row, so each row costs one pass over the whole pin list. It
            // gives the same answer for every row because it does not depend on item.
            if (allAddressesAreEqual()) {
                // In this compact form, the shared address is left out because the header above
                // already shows it.
                Row(
                    modifier = Modifier.padding(16.dp, 4.dp, 0.dp, 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = item.title,
                            style = MaterialTheme.typography.h6
                        )
                        if (!item.form.subtitle.isNullOrEmpty())
                            Text(
                                text = item.form.subtitle,
                                style = MaterialTheme.typography.subtitle1
                            )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = {}
                    ) {
                        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null)
                    }
                }
            } else {
                // The text column takes all the space not used by the unweighted navigation button
                // to its right.
                Column(
                    modifier = Modifier
                        .padding(16.dp, 16.dp, 16.dp, 16.dp)
                        .weight(2.5f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.h6
                    )

                    if (!item.form.subtitle.isNullOrEmpty())
                        Text(
                            text = item.form.subtitle,
                            style = MaterialTheme.typography.subtitle1
                        )

                    Text(
                        text = "${item.form.address.street},",
                        style = MaterialTheme.typography.body1
                    )

                    Text(
                        text = "${item.form.address.postcode} ${item.form.address.city}",
                        style = MaterialTheme.typography.body1
                    )
                }

                // The navigation target is the entry's own address.
                AddNavigationButton_Column(item.form.address)
            }

        }
    }

    /**
     * Round 50dp navigation button with a label underneath. splitOpenNavigationString breaks the
     * label into lines so it fits the narrow column beside a list row.
     */
    @Composable
    fun AddNavigationButton_Column(address: Address?) {
        Column(
            modifier = Modifier.padding(0.dp, 8.dp, 8.dp, 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(50.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The call is qualified with the outer instance so it reaches the view's private
                // method from inside the IconButton's lambda.
                IconButton(
                    onClick = {
                        this@MapBottomSheet.openNavigationIntent(address)
                    },
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(
                            colorResource(id = R.color.colorPrimaryDark)
                        )
                ) {
                    Icon(Icons.Filled.LocationOn, contentDescription = null, tint = Color.White)
                }
            }
            Text(
                text = splitOpenNavigationString(),
                modifier = Modifier.padding(0.dp, 4.dp, 0.dp, 0.dp),
                textAlign = TextAlign.Center,
                style =
                TextStyle(
                    color = colorResource(id = R.color.colorPrimaryDark)
                )
            )
        }
    }

    @Composable
    fun AddNavigationButton_Row(padding: PaddingValues, address: Address?) {
        Row(
            modifier = Modifier
                .clickable { openNavigationIntent(address) }
                .padding(padding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .size(30.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    IconButton(
                        onClick = {},
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .align(Alignment.Center)
                            .background(colorResource(id = R.color.colorPrimaryDark))
                    ) {
                        Icon(Icons.Filled.LocationOn, contentDescription = null, tint = Color.White)
                    }
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = stringResource(id = R.string.mapPinInfos_openNavigation),
                style =
                TextStyle(color = colorResource(id = R.color.colorPrimaryDark))
            )
        }
    }

    /**
     * Open the Google Maps app with navigation to the given address.
     *
     * @param address the Address object that the navigation link refers to
     */
    private fun openNavigationIntent(address: Address?) {
        // The string template calls the address's toString(), so the query is whatever that
        // returns; a null address gives the literal q=null.
        val uri = "google.navigation:q=$address"

        val googleMapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Restricting the intent to this package means no app chooser appears; if that app is not
        // installed, startActivity throws ActivityNotFoundException.
        googleMapIntent.setPackage("com.google.android.apps.maps")
        // The view's context may not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        googleMapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        context.startActivity(googleMapIntent)
    }

    @Composable
    private fun splitOpenNavigationString(): String {
        var returnString = stringResource(id = R.string.mapPinInfos_openNavigation)
        val parts = returnString.split(" ")
        if (parts.size > 1) {
            returnString = "${parts[0]}\n${parts[1]}"
        }
        return returnString
    }

}
