/*
 * Fills one widget card in the staggered services list from a service item. It resolves the icon
 * colour, tags the item view with the holder and model, and sets the header icon and title. It
 * then binds exactly three tile views from the first three entries of the widget's tile list. The
 * renderer keeps no state between calls, so each bind overwrites every view it touches, which lets
 * a recycled holder show the new item.
 */
package com.zenrivo.easysquare.usecases.service.widget

import android.view.View
import androidx.core.content.ContextCompat

import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.service.ServiceItem
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity
import com.zenrivo.easysquare.util.Utils

/**
 * The activity serves only as a Context here, for colours, strings and colour parsing.
 */
class WidgetTilesViewRenderer(val context: StaggeredServicesActivity) {

    /**
     * Does nothing when the item has no widget data, so the holder's views keep whatever an
     * earlier bind left in them.
     */
    fun bindView(model: ServiceItem, holder: WidgetTilesHolder) {
        val widgetData = model.widgetData
        if (widgetData != null) {
            val iconColor: Int
            val color = model.iconColor

            if (color != null) {
                // The on-surface colour is handed to Utils.parseColor and is also used in the else
                // branch, so an item without a colour gets the on-surface colour.
                iconColor = Utils.parseColor(context, color, ContextCompat.getColor(context, R.color.color_on_surface))
            } else {
                iconColor = ContextCompat.getColor(context, R.color.color_on_surface)
            }

            // Storing both holder and model as tags lets code that receives only the item view
            // look up which holder and item it shows.
            holder.itemView.setTag(R.string.tag_holder, holder)
            holder.itemView.setTag(R.string.tag_model, model)
            holder.widgetIcon?.visibility =
                if (model.iconName != null) View.VISIBLE else View.GONE
            // A missing icon name is passed as an empty string, and the icon view is already GONE
            // in that case.
            holder.widgetIcon?.setIcon(model.iconName ?: "")
            holder.widgetIcon?.setTextColor(iconColor)

            // The title becomes INVISIBLE rather than GONE, so its space stays reserved and the
            // header does not shift when a card has no title.
            holder.widgetTitle?.visibility =
                if (widgetData.title != null) View.VISIBLE else View.INVISIBLE
            holder.widgetTitle?.text = widgetData.title ?: ""
            holder.widgetMore?.visibility = View.VISIBLE
            holder.widgetMore?.text = context.getText(R.string.widget_tiles_more)

            //FirstTile
            val firstTile = widgetData.tiles.widgetTiles[0]
            // Indexes 0, 1 and 2 are read directly, so the tile list must hold at least three
            // entries, and each tile must carry an icon because of the !! below.
            holder.widgetFirstTileView?.setTitle(firstTile?.title.toString())
            holder.widgetFirstTileView?.setConsumptionValue(firstTile?.value.toString())
            holder.widgetFirstTileView?.setConsumptionUnit(firstTile?.unit.toString())
            holder.widgetFirstTileView?.setSubTitle(firstTile?.subtitle.toString())
            holder.widgetFirstTileView?.setIcon(firstTile?.icon!!)
            // Only a tile whose style is exactly "value" is shown as a filled tile; any other
            // style shows the empty tile, even though its texts were already set.
            when (firstTile?.style) {
                "value" -> {
                    holder.widgetFirstTileView?.showTile()
                }
                else -> {
                    holder.widgetFirstTileView?.showEmptyTile()
                }
            }
            //SecondTile
            val secondTile = widgetData.tiles.widgetTiles[1]
            holder.widgetSecondTileView?.setTitle(secondTile?.title.toString())
            holder.widgetSecondTileView?.setConsumptionValue(secondTile?.value.toString())
            holder.widgetSecondTileView?.setConsumptionUnit(secondTile?.unit.toString())
            holder.widgetSecondTileView?.setSubTitle(secondTile?.subtitle.toString())
            holder.widgetSecondTileView?.setIcon(secondTile?.icon!!)
            // The second tile follows the same style rule as the first.
            when (secondTile?.style) {
                "value" -> {
                    holder.widgetSecondTileView?.showTile()
                }
                else -> {
                    holder.widgetSecondTileView?.showEmptyTile()
                }
            }
            //ThirdTile
            val thirdTile = widgetData.tiles.widgetTiles[2]
            holder.widgetThirdTileView?.setTitle(thirdTile?.title.toString())
            holder.widgetThirdTileView?.setConsumptionValue(thirdTile?.value.toString())
            holder.widgetThirdTileView?.setConsumptionUnit(thirdTile?.unit.toString())
            holder.widgetThirdTileView?.setSubTitle(thirdTile?.subtitle.toString())
            holder.widgetThirdTileView?.setIcon(thirdTile?.icon!!)
            // The third tile follows the same style rule as the first.
            when (thirdTile?.style) {
                "value" -> {
                    holder.widgetThirdTileView?.showTile()
                }
                else -> {
                    holder.widgetThirdTileView?.showEmptyTile()

                }
            }
        }
    }
}
