/*
 * Binds a ServiceFolder to a header row with an icon, a title and a horizontal carousel of images.
 * The carousel snaps one page at a time and, when given more than one image and a positive
 * interval, scrolls itself forward on a main-thread Handler. Each bind stops the holder's previous
 * pager before it may start a new one. An attach-state listener pauses the pager while the row is
 * off screen and restarts its delay on return. Tapping an image opens the navigation intent built
 * from its link, if one is built.
 */
package com.zenrivo.easysquare.usecases.service.folder;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.Carousel;
import com.zenrivo.easysquare.data.service.CarouselImageEntry;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.usecases.service.ViewRenderer;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a folder header across the grid: its icon and title, and its carousel of linked images,
 * which pages on by itself every interval seconds.
 */
public class ServiceFolderViewRenderer extends ViewRenderer<ServiceFolder, ServiceFolderViewRenderer.FolderHolder> {

    public ServiceFolderViewRenderer(int type, StaggeredServicesActivity context) {
        super(type, context);
    }

    @NonNull
    @Override
    public FolderHolder createViewHolder(@NonNull ViewGroup parent) {
        return new FolderHolder(LayoutInflater.from(context).inflate(R.layout.item_service_folder, parent, false));
    }

    @Override
    public void bindView(@NonNull ServiceFolder model, @NonNull FolderHolder holder) {
        holder.title.setText(model.getServiceGroupTitle());
        holder.title.setVisibility(TextUtils.isEmpty(model.getServiceGroupTitle()) ? View.GONE : View.VISIBLE);
        // A null icon becomes the empty string for setIcon; the icon view is hidden when the icon
        // is null or empty.
        holder.icon.setIcon(model.getServiceGroupIcon() != null ? model.getServiceGroupIcon() : "");
        holder.icon.setVisibility(TextUtils.isEmpty(model.getServiceGroupIcon()) ? View.GONE : View.VISIBLE);

        // Must run before a new pager starts; otherwise a recycled holder would keep the runnable
        // from its previous folder alive alongside the new one.
        holder.stopPaging();
        Carousel carousel = model.getCarousel();
        // Missing carousel data gives an empty list, which hides the carousel and results in an
        // empty adapter.
        List<CarouselImageEntry> images = carousel != null && carousel.getCarouselImages() != null
                ? carousel.getCarouselImages().getEntry() : new ArrayList<>();
        holder.carousel.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
        holder.carouselTitle.setText(carousel != null ? carousel.getCarouselTitle() : null);
        holder.carouselTitle.setVisibility(carousel == null || TextUtils.isEmpty(carousel.getCarouselTitle()) ? View.GONE : View.VISIBLE);
        // A new adapter per bind also resets the scroll position to the first image.
        holder.carousel.setAdapter(new CarouselAdapter(images));
        // The size check runs first, so carousel is non-null whenever getInterval is reached.
        if (images.size() > 1 && carousel.getInterval() != null && carousel.getInterval() > 0) {
            // The interval is converted from seconds to milliseconds; for example 5 becomes 5000L.
            holder.startPaging(carousel.getInterval() * 1000L, images.size());
        }
    }

    public static class FolderHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final IconTextView icon;
        final TextView carouselTitle;
        final RecyclerView carousel;
        /**
         * Bound to the main looper, so the pager runs on the UI thread where scrolling the
         * RecyclerView is allowed.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Non-null only while paging is active; both attach callbacks check it.
         */
        private Runnable pager;
        /**
         * Kept so that reattaching can restart the wait with the same delay.
         */
        private long pagingInterval;

        FolderHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.folder_title);
            icon = itemView.findViewById(R.id.folder_icon);
            carouselTitle = itemView.findViewById(R.id.folder_carousel_title);
            carousel = itemView.findViewById(R.id.folder_carousel);
            carousel.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            new PagerSnapHelper().attachToRecyclerView(carousel);
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing the callback first keeps a second attach from queueing a duplicate
                    // runnable.
                    if (pager != null) {
                        handler.removeCallbacks(pager);
                        handler.postDelayed(pager, pagingInterval);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Keeps the pager from scrolling a row that is not on screen.
                    if (pager != null) {
                        handler.removeCallbacks(pager);
                    }
                }
            });
        }

        /**
         * Callers should call stopPaging first, because this overwrites pager without removing the
         * old runnable from the handler.
         */
        void startPaging(long intervalMillis, int count) {
            pagingInterval = intervalMillis;
            pager = new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager manager = (LinearLayoutManager) carousel.getLayoutManager();
                    // Wraps to the first image after the last one. For example, with count 3 and
                    // the first visible position 2, next is (2 + 1) % 3 = 0.
                    int next = (manager.findFirstVisibleItemPosition() + 1) % count;
                    carousel.smoothScrollToPosition(next);
                    // Reschedules itself, so paging continues until stopPaging or a detach removes
                    // it.
                    handler.postDelayed(this, intervalMillis);
                }
            };
            handler.postDelayed(pager, intervalMillis);
        }

        /**
         * Clearing pager also stops the attach listener from restarting it.
         */
        void stopPaging() {
            if (pager != null) {
                handler.removeCallbacks(pager);
                pager = null;
            }
        }
    }

    private class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<CarouselImageEntry> images;

        CarouselAdapter(List<CarouselImageEntry> images) {
            this.images = images;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_service_carousel_image, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CarouselImageEntry image = images.get(position);
            Glide.with(context).load(image.getSrc()).into((ImageView) holder.itemView);
            // Images without a link get no click listener, so they don't react to taps.
            holder.itemView.setOnClickListener(image.getLink() == null ? null : v -> {
                // getNavigationIntent may return null, and in that case the tap does nothing.
                Intent intent = ESQLinkUtil.getNavigationIntent(image.getLink(), null);
                if (intent != null) {
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
