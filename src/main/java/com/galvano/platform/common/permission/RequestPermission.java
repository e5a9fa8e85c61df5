/*
 * Sorts a set of runtime permissions for one request and then records the user's answers. The
 * constructor runs once per request: for each permission it marks missing activities or undeclared
 * permissions, collects declared ones by name, flags those already granted and queues the rest as
 * still needed. The getters then give the names and a request code for the system dialog, and
 * setRequestResult takes the dialog's parallel name and result arrays to update each permission's
 * status and list those the user blocked from further prompting.
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestPermission {
    private static String TAG = JoypleUtil.GetClassTagName(RequestPermission.class);
    /**
     * Both maps are keyed by permission name, so a repeated permission keeps only its first entry;
     * iteration order follows HashMap and is unspecified.
     */
    private Map<String, RuntimePermissions> _usedPermissions = new HashMap<String, RuntimePermissions>();
    private Map<String, RuntimePermissions> _needPermissions = new HashMap<String, RuntimePermissions>();
    private List<String> _dontShowCheckPermissions = new ArrayList<String>();
    /**
     * Starts true and is cleared when any permission is skipped for a null activity or a missing
     * manifest entry.
     */
    private boolean _someExist = true;
    private boolean _someAllowed = false;
    /**
     * Stays 0 until a denial is recorded, then -1.
     */
    private int _grantResult = 0;
    private boolean _existDesc = false;

    private Activity _activity;
    private RuntimePermissions _requestPermissions[];
    private IPermissionCallback _permissionCallback;

    public Activity getActivity() { return _activity; }
    public IPermissionCallback getCallback() { return _permissionCallback; }
    public int getGrantResult() { return _grantResult; }
    public RuntimePermissions[] getRequestPermissions() { return _requestPermissions; }
    public boolean getExistDesc() { return _existDesc; }

    /**
     * Each need appears once, in HashMap iteration order, not in the order of the request.
     */
    public String[] getNeedPermissionsWithStr() {
        String[] values = new String[_needPermissions.size()];
        int i=0;
        for ( String key : _needPermissions.keySet() ) {
            values[i] = _needPermissions.get(key).getPermissionName();
            i++;
        }
        return values;
    }

    /**
     * With no needs the result is the OTHERS code, and with one it is that permission's own code.
     * With several, it is the code of whichever entry the HashMap yields last, plus the OTHERS
     * code plus 50.
     */
    public int getRequestCode() {
        int requestCode = RuntimePermissions.Permission.OTHERS.getRequestCode();

        for ( String key : _needPermissions.keySet() ) {
            requestCode = _needPermissions.get(key).getRequestCode();
        }
        if(_needPermissions.size() > 1) {
            requestCode += RuntimePermissions.Permission.OTHERS.getRequestCode() + 50;
        }
        return requestCode;
    }

    public String[] getRequestPermissionWithStr() {
        String[] values = new String[_usedPermissions.size()];
        int i=0;
        for ( String key : _usedPermissions.keySet() ) {
            values[i] = _usedPermissions.get(key).getPermissionName();
            i++;
        }
        return values;
    }

    /**
     * False while any permission is still needed; otherwise true only if at least one was already
     * granted, so a request where every entry was skipped gives false.
     */
    public boolean isAllowed() {
        if(_needPermissions.size() > 0) {
            return false;
        }
        return _someAllowed;
    }

    /**
     * With needs pending this is true. Otherwise it is true only if no entry was skipped: one
     * granted and one undeclared permission gives false.
     */
    public boolean isExist() {
        if(_needPermissions.size() > 0) {
            return true;
        }
        return _someExist;
    }

    /**
     * Checks the name against the permissions declared by this app's own package; a lookup failure
     * is printed and counts as not declared.
     */
    private boolean isExistPermission(Activity activity, String permissionName) {
        try {
            String[] permissions = activity.getPackageManager()
                    .getPackageInfo(
                            activity.getApplication().getPackageName(),
                            PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A package that declares no permissions has no array at all.
            if(permissions == null) {
                return false;
            }
            for(String permission : permissions) {
                if(permission.compareTo(permissionName) == 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("( ");
        for ( String key : _needPermissions.keySet() ) {
            ret.append(key);
            ret.append(",");
        }
        ret.append(" )");
        return ret.toString();
    }

    public RequestPermission(Activity activity,
                             RuntimePermissions[] permissions,
                             IPermissionCallback callback)
    {
        this._activity = activity;
        this._requestPermissions = permissions;
        this._permissionCallback = callback;

        for( RuntimePermissions permission : permissions ) {

            // This check comes before the activity and manifest checks, so even a skipped
            // permission can set the description flag.
            if(PermissionUtils.existDescription(permission.getPermission())) {
                _existDesc = true;
            } else {
                JoypleLogger.d(TAG + permission.getPermissionName() + " Not description");
            }

            // With a null activity every permission takes this branch, so nothing is used or
            // needed.
            if(activity == null) {
                JoypleLogger.d(TAG + permission.getPermissionName() + "activity is null");
                permission.setPermissionStatus( PermissionStatus.NOT_OPEND );
                _someExist = false;
                continue;
            }
            if(!isExistPermission(activity, permission.getPermissionName())) {
                JoypleLogger.d(TAG + permission.getPermissionName() + " is not android dangerous permission or not exist AndroidManifest.xml");
                permission.setPermissionStatus( PermissionStatus.PERMISSION_NOT_EXIST );
                _someExist = false;
                continue;
            }
            if(!_usedPermissions.containsKey(permission.getPermissionName())) {
                _usedPermissions.put(permission.getPermissionName(), permission);
            }

            // Granted permissions stay in the used map but never enter the needed map.
            if(JoyplePermissionHelper.IsPermissionGranted(activity, permission.getPermissionName())){
                JoypleLogger.d(TAG + permission.getPermissionName() + " already permission.");
                permission.setPermissionStatus(PermissionStatus.USER_ALLOWED);
                _someAllowed = true;
                continue;
            }
            if(!_needPermissions.containsKey(permission.getPermissionName())) {
                _needPermissions.put(permission.getPermissionName(), permission);
            }
        }
    }

    public String[] getDontShowPermissionNames() {
       return _dontShowCheckPermissions.toArray(new String[0]);
    }

    public boolean isDontShowPermission() {
        return _dontShowCheckPermissions.size() > 0;
    }

    /**
     * Each result is matched by name against every requested permission, so duplicates in the
     * request are all updated and unknown names are ignored. The blocked list is cleared first, so
     * it reflects only this answer, while a -1 grant result persists across calls.
     */
    public void setRequestResult(String[] permissions, int[] grantResults) {

        _dontShowCheckPermissions.clear();

        for( int i = 0; i < permissions.length; i++ ) {
            for( int j = 0; j < _requestPermissions.length; j++) {
                if(permissions[i].equals(_requestPermissions[j].getPermissionName())) {

                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        _requestPermissions[j].setPermissionStatus( PermissionStatus.USER_ALLOWED );
                    } else {
                        _requestPermissions[j].setPermissionStatus( PermissionStatus.USER_DENIED );
                        _grantResult = -1;
                        // A denial for which the system no longer offers a rationale is added to
                        // the blocked list.
                        if (JoyplePermissionHelper.ShouldShowRequestPermissionRationale(_activity, permissions[i]) == false) {
                            _dontShowCheckPermissions.add(permissions[i]);
                        }
                    }
                }
            }
        }
    }
}
