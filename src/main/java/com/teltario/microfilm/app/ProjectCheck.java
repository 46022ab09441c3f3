/*
 * Decides whether a saved project needs migrating to the current format and performs the
 * migration. The constructor loads the stored project map by its numeric name; NeedUpdate compares
 * its stored version with the configuration's current version, and updateProject converts an
 * unversioned map through Version_0_1 and saves the result under the same type and name.
 */
package com.teltario.microfilm.app;

import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.config.ProjectConfig;
import com.teltario.microfilm.projectupdate.Version_0_1;

import java.util.HashMap;

public class ProjectCheck {
    private final String TAG = "ProjectCheck";
    private int mProjectName = -1;
    private int mType = -1;
    private ProjectConfig mConfig = null;
    private HashMap<String, Object> mOldObject = null;

    public ProjectCheck(int type, int ProjectName, ProjectConfig config) {
        this.mProjectName =  ProjectName;
        this.mConfig = config;
        this.mOldObject = mConfig.ReadProject(String.valueOf(ProjectName));
        this.mType = type;
    }

    /**
     * No stored project means nothing to update; a missing "ProjectVersion" or one below the
     * current version means an update is needed. The cast requires the version to be stored as a
     * Long, otherwise a ClassCastException is thrown.
     */
    public boolean NeedUpdate() {
        if (null == mOldObject)
            return false;
        else
            if (null == mOldObject.get("ProjectVersion"))
                return true;
            else if ((long)mOldObject.get("ProjectVersion") < mConfig.ProjectCurrentVersion())
                return true;
            else
                return false;
    }

    /**
     * Only the case with no "ProjectVersion" entry is migrated here; a map whose version is
     * present but older is left as is.
     */
    public void updateProject(){
        Log.e(TAG, "Start update project!");
        if (null != mOldObject) { //special case for no object case
            if (null == mOldObject.get("ProjectVersion")) {
                Version_0_1 mVersion_0_1 = new Version_0_1(mOldObject);
                SparseArray<Object> mNewObject = mVersion_0_1.updateProject();
                saveProject(mNewObject);
            }
            Log.e(TAG, "Update project finished!");
        }
    }

    public void saveProject(SparseArray<Object> mNewObject){
        mConfig.SaveProject(mType, mProjectName, mNewObject);
    }
}
