/*
 * Opens a pager over an image field's images, found through the edit session by the passed field
 * UUID, starting at the passed index. A failed lookup closes the activity right away. Permission
 * answers reaching this activity are sorted into granted and denied and stored in the
 * PermissionsViewModel scoped to it.
 */
package com.zenrivo.easysquare.controller.imagefieldcontroller.viewpager;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import timber.log.Timber;

/**
 * The images of an image or gallery field, one page each, opened at the tapped image (extras
 * "fieldUUID", "image" = index, "session_id"). Permission results feed the PermissionsViewModel
 * that the pages' download waits on.
 */
public class ImageViewPagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view_pager);
        String sessionId = getIntent().getStringExtra("session_id");
        EditSession editSession = EditSessionProvider.getInstance().getEditSession(sessionId);
        ImageField imageField;
        try {
            // A null session or a field of another type throws here and closes the activity.
            imageField = (ImageField) editSession.getFormElementWithUUID(getIntent().getStringExtra("fieldUUID"));
        } catch (Exception e) {
            Timber.e(e, "image field not found");
            finish();
            return;
        }
        ViewPager viewPager = findViewById(R.id.image_pager);
        ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(this, null, editSession.getServiceId(), imageField, sessionId, viewPager, this);
        adapter.setImages(imageField.getImages());
        viewPager.setAdapter(adapter);
        // ViewPager clamps an index outside the page range to the nearest page.
        viewPager.setCurrentItem(getIntent().getIntExtra("image", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ViewModelProvider(this) returns the same model for this activity each time, so results
        // add up across requests.
        PermissionsViewModel model = new ViewModelProvider(this).get(PermissionsViewModel.class);
        // Both arrays are walked up to the shorter length; the empty arrays of a cancelled request
        // add nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                model.addGrantedPermissions(permissions[i]);
            } else {
                model.addDeniedPermission(permissions[i]);
            }
        }
    }
}
