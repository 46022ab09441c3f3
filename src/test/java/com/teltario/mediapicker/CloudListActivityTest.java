/*
 * Opens CloudListActivity with storage and contacts permissions granted and clicks the second list
 * row. The activity must then finish its result with RESULT_OK and the Facebook cloud type's value
 * under "selected_cloud_service".
 */
package com.teltario.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Adding a cloud account: the chosen service goes back to the picker. */
@RunWith(RobolectricTestRunner.class)
public class CloudListActivityTest {

    @Test
    public void returnsTheChosenCloudService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        CloudListActivity activity = Robolectric.setupActivity(CloudListActivity.class);
        // The list is built while the picker holds no Facebook account, which gives the two rows
        // counted below.
        ListView list = (ListView) activity.findViewById(R.id.cloud_list);

        // Drive, and Facebook while the picker holds no Facebook account
        assertEquals(2, list.getAdapter().getCount());
        // The row view comes from the adapter itself, and the click passes position 1 and id 1,
        // the Facebook row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(FolderView.CloudType.Facebook.value(),
                shadow.getResultIntent().getIntExtra("selected_cloud_service", -1));
    }
}
