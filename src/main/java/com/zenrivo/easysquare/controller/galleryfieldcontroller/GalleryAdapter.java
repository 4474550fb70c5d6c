/*
 * Binds a list of images to RecyclerView rows, each with an image, an optional zoom icon and an
 * optional link row. Scale, height, alignment, zoom and carousel settings are fixed at
 * construction and come from the presenter, which turns the field's height setting into pixels. A
 * height of 0 means a 16:9 image sized from the window width. Zoom, video and action links are
 * handed back to the presenter, and other links are opened as intents with the stored context. The
 * constructor copies the caller's elements into its own list, so later changes to that list are
 * not shown.
 */
package com.zenrivo.easysquare.controller.galleryfieldcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ImageViewHolder> {

    private List<Image> imageList = new ArrayList<>();
    private GalleryFieldPresenter presenter;
    private ImageView.ScaleType scale;
    /**
     * Pixel height for each image, or 0 for the 16:9 mode computed at bind time.
     */
    private int height;
    /**
     * A Gravity value; only START and END change the image's width and anchors, and only when
     * height is non-zero.
     */
    private int alignment;
    private boolean canZoom;
    private boolean isCarousel;
    private Context context;

    GalleryAdapter(List<Image> imageList, GalleryFieldPresenter presenter, ImageView.ScaleType scale,
                   int height, int alignment, boolean canZoom, boolean isCarousel, Context context) {
        this.imageList.addAll(imageList);
        this.presenter = presenter;
        this.scale = scale;
        this.height = height;
        this.alignment = alignment;
        this.canZoom = canZoom;
        this.isCarousel = isCarousel;
        this.context = context;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemview_gallery, parent, false);

        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        Image image = imageList.get(position);

        // A null image skips binding, so the recycled holder keeps whatever it showed before.
        if (image != null && holder.imageView != null) {
            holder.imageView.setScaleType(scale);

            // The service id from the presenter's session and the field's placeholder type are
            // passed through to the image loader.
            ImageUtils.loadImageToImageView(image, holder.imageView, presenter.editSession.getServiceId(), presenter.getFieldModel().getPlaceholderTypeForHeight());


            if (canZoom) {
                holder.zoomIcon.setVisibility(View.VISIBLE);
                holder.zoomIcon.setOnClickListener((v) -> presenter.openImageInViewPager(image));
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                holder.zoomIcon.setVisibility(View.INVISIBLE);
            }

            // OR-ing the flag keeps the existing paint flags and makes repeated binds harmless.
            holder.linkTv.setPaintFlags(holder.linkTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // An empty URL hides the link row; both branches set visibility, so recycled rows
            // never keep a stale state.
            if (!image.getUrl().isEmpty()) {
                setLinkLayoutParam(holder);
                holder.linkLl.setVisibility(View.VISIBLE);

                // The title is preferred, and the raw URL is shown when the title is null or
                // empty.
                if (image.getUrlTitle() != null && !image.getUrlTitle().isEmpty()) {
                    holder.linkTv.setText(image.getUrlTitle());
                } else {
                    holder.linkTv.setText(image.getUrl());
                }
            } else {
                holder.linkLl.setVisibility(View.GONE);
            }

            // Carousel items wrap their width and fill the height of the horizontal list.
            if (isCarousel && holder.itemView instanceof FrameLayout) {
                holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                             ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Video and portrait markers always go to the presenter. Other non-empty URLs are
            // classified at click time: deep link markers first, then valid web URLs, then action
            // URLs, and anything else does nothing.
            if (image.getUrl().contains("videoID") || image.getUrl().contains("portraitID")) {
                holder.linkLl.setOnClickListener((v) -> presenter.openVideoFromGalleryFieldImage(image));
            } else if (!image.getUrl().isEmpty()) {
                holder.linkLl.setOnClickListener(v -> {
                    if (image.getUrl().contains("deeplink") || image.getUrl().contains("deepjump")) {
                        Intent intent = ESQLinkUtil.getNavigationIntent(image.getUrl(), null);
                        context.startActivity(intent);
                    } else if (ESQLinkUtil.checkIsUrlValid(image.getUrl())) {
                        Intent intent = IntentUtils.findCorrectTargetForImageUrl(image.getUrl());
                        context.startActivity(intent);
                    } else if (ESQLinkUtil.checkIsOppcActionUrl(image.getUrl())) {
                        presenter.executeOppcAction(image.getUrl());
                    }
                });
            }
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.imageView.getLayoutParams();

            // A height of 0 stands for a 16:9 ratio based on the window width
            if (height == 0) {
                // The cast requires the item view's context to be an Activity.
                Activity activity = (Activity) holder.itemView.getContext();
                int padding = (int) activity.getResources().getDimension(R.dimen.form_primary_margin);
                padding *= 2;

                // Example: decor width 1080 px and a margin of 16 px give padding 32, width 1048
                // and height 1048 * 9 / 16 = 589 after integer division; a null window yields
                // height 0.
                int width = activity.getWindow() != null ? activity.getWindow().getDecorView().getWidth() - padding : 0;

                layoutParams.height = (width * 9) / 16;
            } else {
                layoutParams.height = height;
            }

            // START and END wrap the image width and anchor it to one side, with the other anchor
            // cleared so it is not stretched.
            if (alignment == Gravity.START && height != 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            } else if (alignment == Gravity.END && height != 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
            } else {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            }

            if (height == 0) {
                // Adds a 16:9 ratio constraint with height as the dependent side, alongside the
                // computed pixel height.
                layoutParams.dimensionRatio = "H,16:9";
            }

            holder.imageView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    /**
     * With zoom on, width 0 lets the constraints size the link row, ending at the zoom icon's
     * start so the two do not overlap; without zoom it spans to the parent's end.
     */
    private void setLinkLayoutParam(ImageViewHolder holder) {
        ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams) holder.linkLl.getLayoutParams();

        if (canZoom) {
            constraintLayoutParams.width = 0;
            constraintLayoutParams.endToStart = holder.zoomIcon.getId();
        } else {
            constraintLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            constraintLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        }

        holder.linkLl.setLayoutParams(constraintLayoutParams);
    }

    /**
     * Caches the four child views of one row so binding avoids repeated lookups.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        TextView linkTv;
        ImageView imageView;
        LinearLayout linkLl;
        IconTextView zoomIcon;

        ImageViewHolder(View itemView) {
            super(itemView);
            linkTv = itemView.findViewById(R.id.link_tv);
            imageView = itemView.findViewById(R.id.image);
            linkLl = itemView.findViewById(R.id.link_ll);
            zoomIcon = itemView.findViewById(R.id.zoom_btn);
        }
    }
}
