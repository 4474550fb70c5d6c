/*
 * Supplies the pages of a ViewPager that shows a list of images, inflating one layout per image
 * and wiring its buttons to download, delete, edit or open that image. The public constructor
 * starts from an empty list that setImages refills in place, so the delete callback and the pager
 * keep working on the same list object. instantiateItem takes one of two paths: gallery fields get
 * a description sheet and link handling, and other image fields get an edit button and a delete
 * action. Both paths end by loading the bitmap and adding the page to the container. The adapter
 * is also its own LifecycleOwner, so download can observe permission results without an activity
 * lifecycle.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.ExpandableLayout;
import com.zenrivo.easysquare.controller.imagefieldcontroller.ImageFieldPresenter;
import com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit.ImageEditActivity;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.ImageUtils;
import com.zenrivo.easysquare.util.extension.TextViewKt;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPagerAdapter extends PagerAdapter implements LifecycleOwner {

    /**
     * Backing list for getCount and instantiateItem, owned by the adapter; setImages refills it
     * and a confirmed delete shrinks it.
     */
    private final List<Image> imageList;
    private final Context context;

    private ImageField imageField;
    private String sessionID;
    private ImageFieldPresenter presenter;
    /**
     * When null, gallery pages fall back to the field's own scale, and other image pages keep the
     * layout's scale type.
     */
    private ImageView.ScaleType scaleType = null;
    private ViewPager viewpager;

    private ImageViewPagerActivity imageViewPagerActivity;

    /**
     * Used only to observe permission grants in download, which moves it to STARTED so the
     * observer becomes active.
     */
    private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    private final String serviceId;

    /**
     * Only the public constructor calls this, always with a fresh empty list, so setImages decides
     * what is shown.
     */
    private ImageViewPagerAdapter(final Context context, final List<Image> imageList, final String s_id) {
        this.context = context;
        this.imageList = imageList;
        this.serviceId = s_id;
    }

    public ImageViewPagerAdapter(final Context context, final ImageView.ScaleType scaleType, final String serviceId, ImageField imageField, String sessionID, ViewPager viewPager, ImageViewPagerActivity imageViewPagerActivity) {
        this(context, new ArrayList<Image>(), serviceId);
        this.imageField = imageField;
        this.sessionID= sessionID;
        this.scaleType = scaleType;
        this.viewpager = viewPager;
        this.imageViewPagerActivity = imageViewPagerActivity;
    }

    /**
     * Builds an explicit intent to the edit screen from a fixed package name and the edit
     * activity's class name, carrying the session, field UUID, service id and the image's index in
     * the pager. NEW_TASK lets any Context start it.
     */
    private static Intent getImageEditActivityIntent(final String fieldUUID, final int imagePosition, final String sessionId, final String serviceId) {
        final Intent intent = new Intent();
        intent.setClassName("com.easysquare.live.tag", ImageEditActivity.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Bundle b = new Bundle();
        b.putString("session_id", sessionId);
        b.putInt("image", imagePosition);
        b.putString("fieldUUID", fieldUUID);
        b.putString("s_id", serviceId);
        intent.putExtras(b);
        return intent;
    }

    /**
     * Copies into the existing list instead of swapping the reference; it does not notify the
     * pager, so the caller must call notifyDataSetChanged.
     */
    public void setImages(final List<Image> imageList) {
        this.imageList.clear();
        this.imageList.addAll(imageList);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns each page's root view as its key object, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        // position must lie in 0..getCount()-1, otherwise get throws.
        final Image image = imageList.get(position);
        final ViewGroup viewLayout = (ViewGroup) inflater.inflate(R.layout.view_viewpager_imageview, container, false);

        ImageView imageView = viewLayout.findViewById(R.id.image);
        final TextView toEditPageButton = viewLayout.findViewById(R.id.to_edit_page_button);
        final IconTextView deleteIcon = viewLayout.findViewById(R.id.delete_icon);
        final ConstraintLayout bottomSheet = viewLayout.findViewById(R.id.bottom_sheet);
        final ExpandableLayout expandableLayout = viewLayout.findViewById(R.id.expandable_layout);
        final IconTextView toggleBottomSheet = viewLayout.findViewById(R.id.toggle_bottom_sheet);
        final TextView descriptionTxt = viewLayout.findViewById(R.id.description_bottom_sheet);
        final TextView titleTxt = viewLayout.findViewById(R.id.title_bottom_sheet);
        final IconTextView linkIcon = viewLayout.findViewById(R.id.link_icon);
        final TextView linkTitleTxt = viewLayout.findViewById(R.id.link_bottom_sheet);
        final View downloadBottomIcon = viewLayout.findViewById(R.id.download_icon);

        downloadBottomIcon.setOnClickListener(view -> {
            if (image != null) {
                download(image, context);
            }
        });

        // Any editable field shows the edit button here, but the gallery branch below hides it
        // again, so only editable non-gallery fields keep it.
        if (imageField != null && imageField.isEditable()) {
            toEditPageButton.setVisibility(View.VISIBLE);
        } else {
            toEditPageButton.setVisibility(View.GONE);
        }

        if (imageField != null && imageField.isEditable() && !(imageField instanceof GalleryField)) {
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setOnClickListener(view -> {
                // A new presenter is created on each delete click and stored in the shared field,
                // where the link handler can reuse it.
                presenter = new ImageFieldPresenter(imageField, sessionID);
                Resources res = context.getResources();
                DialogManager.showDialog(context, res.getString(R.string.attachment_dialogtitle), String.format(res.getString(R.string.image_dialogremove), image.getFileName()), res.getString(R.string.general_delete), res.getString(R.string.general_cancel), (dialogInterface, b) -> {

                    // On confirm the image is removed in three places, in this order: the stored
                    // file through the presenter, the field's resources, then this adapter's list.
                    presenter.removeImageFile(image);

                    imageField.removeResource(image);

                    imageList.remove(image);

                    // Re-setting the same adapter after the notify makes the pager drop and
                    // rebuild its pages, so no listener keeps the position and image of a page
                    // that no longer exists.
                    viewpager.getAdapter().notifyDataSetChanged();
                    viewpager.setAdapter(viewpager.getAdapter());

                    // If any images remain, the pager jumps back to the first one; deleting the
                    // last image closes the hosting activity.
                    if (imageList.size() > 0) {
                        viewpager.setCurrentItem(0);
                    } else {
                        imageViewPagerActivity.finish();
                    }
                }, null);
            });
        } else {
            deleteIcon.setVisibility(View.GONE);
        }

        if (imageField instanceof GalleryField) {
            TextViewKt.setTextOrHide(titleTxt, image.getDescriptionTitle());
            TextViewKt.setTextOrHide(descriptionTxt, image.getDescriptionText());

            // The expand toggle is hidden when there is no description text to reveal.
            if (image.getDescriptionText() == null || image.getDescriptionText().isEmpty()) {
                toggleBottomSheet.setVisibility(View.GONE);
            }
            linkTitleTxt.setPaintFlags(linkTitleTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            linkTitleTxt.setOnClickListener(_view -> {
                // URLs are checked in this order: video or portrait ids, then empty (nothing
                // happens), deep links, valid web URLs, and finally action URLs. A URL that
                // matches none is ignored. getUrl must not return null here or below.
                if (image.getUrl().contains("videoID") || image.getUrl().contains("portraitID")) {
                    final Intent intent = IntentUtils.getVideoViewIntent(Uri.parse(image.getUrl()));
                    context.startActivity(intent);
                } else {
                    if (!image.getUrl().isEmpty()) {
                        if (image.getUrl().contains("deeplink") || image.getUrl().contains("deepjump")) {
                            Intent navIntent = ESQLinkUtil.getNavigationIntent(image.getUrl(), null);
                            context.startActivity(navIntent);
                        } else if (ESQLinkUtil.checkIsUrlValid(image.getUrl())) {
                            final Intent intent = IntentUtils.findCorrectTargetForImageUrl(image.getUrl());
                            context.startActivity(intent);
                        } else if (ESQLinkUtil.checkIsOppcActionUrl(image.getUrl())) {
                            // Created lazily when no delete click has made one yet.
                            if (presenter == null) {
                                presenter = new ImageFieldPresenter(imageField, sessionID);
                            }
                            presenter.executeOppcAction(image.getUrl(), context);
                        }
                    }
                }
            });

            // The link row shows only when a URL exists, and a non-empty URL title is preferred
            // over the raw URL as its text.
            if (!image.getUrl().isEmpty()) {
                linkIcon.setVisibility(View.VISIBLE);
                linkTitleTxt.setVisibility(View.VISIBLE);
                if(image.getUrlTitle() != null && !image.getUrlTitle().isEmpty()) {
                    linkTitleTxt.setText(image.getUrlTitle());
                }else {
                    linkTitleTxt.setText(image.getUrl());
                }
            } else {
                linkIcon.setVisibility(View.GONE);
            }

            // The icon switches along with the state, showing "less" after expanding and "more"
            // after collapsing.
            toggleBottomSheet.setOnClickListener(v -> {
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse(true);
                    toggleBottomSheet.setIcon(context.getString(R.string.services_iconless));
                } else {
                    expandableLayout.expand(true);
                    toggleBottomSheet.setIcon(context.getString(R.string.services_iconmore));
                }
            });
            // The cast cannot fail because this branch has already checked instanceof
            // GalleryField.
            instantiateGalleryFieldItem((GalleryField) imageField, imageView, image);
            toEditPageButton.setVisibility(View.GONE);
        } else {
            // Non-gallery pages have no description sheet, so it is hidden whole.
            bottomSheet.setVisibility(View.GONE);
            instantiateImageFieldItem(imageView, image, position, toEditPageButton);
        }

        // Runs for both branches, after the scale type has been chosen.
        ImageUtils.loadImageToImageView(image, imageView, serviceId);
        // A PagerAdapter must add the page itself, and the returned view is the object that
        // isViewFromObject later compares.
        container.addView(viewLayout);
        return viewLayout;
    }

    /**
     * Below API 30 (Android 11), writing needs WRITE_EXTERNAL_STORAGE. If it is not granted, the
     * method requests it with code 777 and observes the activity's PermissionsViewModel,
     * downloading once the granted set contains it. context must be an AppCompatActivity for both
     * casts.
     */
    private void download(Image image, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
            PermissionsViewModel viewModel = ViewModelProviders.of((AppCompatActivity) context).get(PermissionsViewModel.class);
            // LiveData delivers only to observers whose owner is at least STARTED, so without this
            // line the observer below would never fire.
            mLifecycleRegistry.markState(Lifecycle.State.STARTED);
            viewModel.getGrantedPermissions().observe(this, permissions -> {
                if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ImageUtils.downLoadImage(image, serviceId, imageField.getParentForm());
                }
            });
        } else {
            ImageUtils.downLoadImage(image, serviceId, imageField.getParentForm());
        }
    }

    /**
     * Tapping opens the image through a UrlHandler bound to the current edit session's action
     * executor. A null intent means there is nothing to open, and nothing starts.
     */
    private void instantiateGalleryFieldItem(final GalleryField field, final ImageView imageView, final Image image) {

        imageView.setOnClickListener(view -> {
            final Intent gif = IntentUtils.getOpenImageOfImageFieldIntent(field, image, new UrlHandler(EditSessionProvider.getInstance().getEditSession(sessionID).actionExecutor(), context), sessionID);
            if (gif != null) {
                view.getContext().startActivity(gif);
            }
        });

        // An explicit scale type passed to the constructor overrides the gallery field's own
        // scale.
        if(scaleType != null)
            imageView.setScaleType(scaleType);
        else imageView.setScaleType(field.getScale());
    }

    /**
     * The edit button starts the edit screen for this page's position and then finishes the
     * current screen, which requires context to be an Activity. Tapping the image opens it the
     * same way a gallery image does.
     */
    private void instantiateImageFieldItem(final ImageView imageView, final Image image, final int position, final View toEditPageButton) {
        toEditPageButton.setOnClickListener(view -> {
            final Intent intent = getImageEditActivityIntent(imageField.getUuid(), position, sessionID, serviceId);
            view.getContext().startActivity(intent);

            ((Activity) context).finish();
        });

        imageView.setOnClickListener(view -> {
            final UrlHandler handler = new UrlHandler(EditSessionProvider.getInstance().getEditSession(sessionID).actionExecutor(), context);
            final Intent intent = IntentUtils.getOpenImageOfImageFieldIntent(imageField, image, handler, sessionID);
            if (intent != null)
                view.getContext().startActivity(intent);
        });

    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object o) {
        // o is the root view that instantiateItem added, so removing it undoes that step.
        container.removeView((View) o);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Returns the adapter's own registry, which is advanced only by download.
        return mLifecycleRegistry;
    }
}
