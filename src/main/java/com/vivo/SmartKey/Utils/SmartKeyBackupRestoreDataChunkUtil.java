/*
 * Moves the smart key settings between devices through the DataBackupRestore callbacks. On the
 * sending side, onInit in mode 4 captures the switch, saved function and chosen application as a
 * JSON text, and onRead hands it out in buffer-sized pieces. On the receiving side, onWrite
 * collects incoming chunks and parses them, and onWriteFinish writes the parsed values into
 * preferences. That write happens only when the data parsed and its ISEXPORT flag matches this
 * device's layout. onWriteFinish then sets SmartKeyMainFragment.refreshPending so the settings
 * screen rechecks its radio buttons.
 */
package com.vivo.SmartKey.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.vivo.SmartKey.PreferenceHelper;
import com.vivo.SmartKey.SmartKeyApp;
import com.vivo.SmartKey.SmartKeyMainFragment;
import com.vivo.easytransfer.chunk.DataBackupRestore;
import com.vivo.easytransfer.chunk.ProgressCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartKeyBackupRestoreDataChunkUtil extends DataBackupRestore {
    public static final String TAG = "SmartKeyBackupRestoreDataChunkUtil";

    /**
     * Created only by onInit in mode 4, so onRead returns -1 while it is null. onClose closes it.
     */
    private ByteArrayInputStream byteArrayInputStream = null;
    // The chunks that onWrite has received so far.
    private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * The mNew fields hold values parsed in onWrite and applied in onWriteFinish. The mOld fields
     * hold this device's values captured in onInit for sending.
     */
    private String mNewSmartkeyStartApplicationPackage;
    private String mNewSmartkeyStartApplicationName;
    private String mNewSmartkeyStartClassName;
    private String mOldSmartkeyStartApplicationPackage;
    private String mOldSmartkeyStartApplicationName;
    private String mOldSmartkeyStartClassName;
    Context mContext;
    /**
     * Byte count from the latest onRead call, written to the log.
     */
    int length;
    int mode;

    int mOldSwitchStatus;
    int mOldSmartkeyStartApplicationId;
    int mOldSmartkeyLastSavedFunction;

    
    int mNewSwitchStatus;
    int mNewSmartkeyStartApplicationId;
    int mNewSmartkeyLastSavedFunction;

    /**
     * mInputIsExported is this device's layout flag, sent as ISEXPORT. mOutputIsExported is the
     * flag received, which onWriteFinish compares with SmartKeyApp.isOverseas().
     */
    boolean mInputIsExported = false;
    boolean mOutputIsExported = false;
    // Set once the received data parses, so that onWriteFinish applies nothing else.
    boolean mNewDataParsed = false;
    /**
     * Returns true when any name from getInstalledPackages(0) equals packageName ignoring case. It
     * does a linear scan over every installed package.
     */
    private boolean isAvailable(String packageName) {
        List<PackageInfo> packageInfos = mContext.getPackageManager()
                .getInstalledPackages(0);

        for (int i = 0; i < packageInfos.size(); i++) {
            String packName = packageInfos.get(i).packageName;
            if (packageName.equalsIgnoreCase(packName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores infoType and returns the same three-field JSON text on every call, or null if
     * building it throws.
     */
    @Override
    public String getInfo(int infoType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("package_name", "com.vivo.packagename");
            jsonObject.put("uid", "123456");
            jsonObject.put("size", "999999999");
            return jsonObject.toString();
        } catch (JSONException e) {
            LogUtils.logError(TAG, "getInfo: " + e);
            return null;
        }
    }

    /**
     * Does no work of its own. It reports a start, one of one item, one of one size unit and a
     * finish, then returns success.
     */
    @Override
    public boolean onBackup(ProgressCallBack back) {
        LogUtils.logDebug(TAG, "onBackup() called with: progressCallBack = [" + back + "]");
        back.onStart(0);
        back.onProgressCount(1, 1);
        back.onProgressSize(1, 1);
        back.onFinish(0);

        return true;
    }

    /**
     * Runs super.onClose first, then closes the snapshot stream if one was created. An IOException
     * there is only logged.
     */
    @Override
    public void onClose() {
        LogUtils.logDebug(TAG, "onClose.");
        super.onClose();
        try {
            ByteArrayInputStream inputStream = this.byteArrayInputStream;
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            LogUtils.logDebug(TAG, "onClose , exception = " +  e);
        }
    }


    /**
     * Stores mode and context for the later callbacks. Modes 0 to 3 and mode 5 succeed with
     * nothing else done, mode 4 builds the outgoing snapshot, and any other mode returns false.
     */
    @Override
    public boolean onInit(Context context, int mode) {
        LogUtils.logDebug(TAG, "onInit() called with: mode = [" + mode + "]");
        this.mode = mode;
        this.mContext = context;

        if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            if (mode == 4) {
                LogUtils.logDebug(TAG, "onInit: DataBackupRestore.MODE_GET_DATA mInputIsExported = " + SmartKeyApp.isOverseas());
                mInputIsExported = SmartKeyApp.isOverseas();
                mOldSwitchStatus = SmartKeyApp.getPrimarySwitch();
                // Missing stored values fall back to 0 for the id and "unknown" for the three
                // strings before they go into the JSON object.
                mOldSmartkeyStartApplicationId = PreferenceHelper.getInt(mContext, "smartkey_start_application_id", 0);
                mOldSmartkeyLastSavedFunction = SmartKeyApp.getLastSavedFunction();

                mOldSmartkeyStartApplicationName = PreferenceHelper.getString(
                                 mContext, "smartkey_start_application_name",
                                 "unknown");
                mOldSmartkeyStartApplicationPackage = PreferenceHelper.getString(
                                 mContext, "smartkey_start_application_package",
                                 "unknown");
                mOldSmartkeyStartClassName = PreferenceHelper.getString(
                                mContext, "smartkey_start_class_name",
                                "unknown");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ISEXPORT", mInputIsExported);
                    jsonObject.put("smartkey_primary_switch", mOldSwitchStatus);
                    jsonObject.put("smartkey_start_application_id", mOldSmartkeyStartApplicationId);
                    jsonObject.put("smartkey_last_saved_function", mOldSmartkeyLastSavedFunction);
                    jsonObject.put("smartkey_start_application_name", mOldSmartkeyStartApplicationName);
                    jsonObject.put("smartkey_start_application_package", mOldSmartkeyStartApplicationPackage);
                    jsonObject.put("smartkey_start_class_name", mOldSmartkeyStartClassName);
                    LogUtils.logDebug(TAG, "MODE_GET_DATA mOldSwitchStatus = " + mOldSwitchStatus + ",mOldSmartkeyStartApplicationId = "
                            + mOldSmartkeyStartApplicationId + ",mOldSmartkeyLastSavedFunction = " + mOldSmartkeyLastSavedFunction
                            + ",mOldSmartkeyStartApplicationName = " + mOldSmartkeyStartApplicationName + ",mOldSmartkeyStartApplicationPackage = "
                            + mOldSmartkeyStartApplicationPackage + ",mOldSmartkeyStartClassName = " + mOldSmartkeyStartClassName + ",mInputIsExported = " + mInputIsExported);
                } catch (JSONException e) {
                    LogUtils.logError(TAG, "onInit: " + e);
                    return false;
                }
                // The JSON text becomes the byte source for onRead. getBytes() encodes with the
                // platform default charset, and ByteArrayOutputStream.toString() in onWrite
                // decodes with that same default.
                this.byteArrayInputStream = new ByteArrayInputStream(jsonObject.toString().getBytes());
                return true;
            }
            if (mode != 5) {
                return false;
            } else {
                LogUtils.logDebug(TAG, "onInit: DataBackupRestore.MODE_SET_DATA");
                return true;
            }
        }
        return true;
    }

    /**
     * Copies up to buffer.length bytes of the snapshot and returns the count. It returns -1 once
     * the snapshot is used up or when none was built. Example: a 300-byte snapshot read into a
     * 256-byte buffer gives 256, then 44, then -1.
     */
    @Override
    public int onRead(byte[] buffer) {
        LogUtils.logDebug(TAG, "onRead start");
        if (this.byteArrayInputStream == null) {
            return -1;
        }
        int read;
        try {
            read = this.byteArrayInputStream.read(buffer);
        } catch (IOException e) {
            LogUtils.logError(TAG, "onRead: " + e);
            return -1;
        }
        this.length = read;
        LogUtils.logDebug(TAG, "onRead: length = " + this.length + "  bytes = " + buffer);
        return read;
    }

    @Override
    public void onReadFinish(int code) {
        super.onReadFinish(code);
        LogUtils.logDebug(TAG, "onReadFinish() called with: code = [" + code + "]");
    }

    /**
     * Like onBackup, it only reports progress through the callback and returns true. The received
     * values are applied in onWrite and onWriteFinish.
     */
    @Override
    public boolean onRestore(ProgressCallBack back) {
        LogUtils.logDebug(TAG, "onRestore() called with: progressCallBack = [" + back + "]");
        back.onStart(10);
        back.onProgressCount(11, 11);
        back.onProgressSize(11, 11);
        back.onFinish(10);

        return true;
    }

    @Override
    public void onWrite(byte[] bytes, int off, int len) {
        LogUtils.logDebug(TAG, "==onWrite() called with: bytes = [" + bytes + "], off = [" + off + "], len = [" + len + "]");
        // Appends this chunk and decodes all chunks so far as one JSON text. On a parse failure
        // (for example, more chunks are still to come) it only logs, leaving earlier values in
        // place (0, false or null by default).
        byteArrayOutputStream.write(bytes, off, len);
        String str = byteArrayOutputStream.toString();
        try {
            // Example: if the text arrives as two chunks, the first call holds an incomplete
            // object and throws JSONException. The second call sees the whole text and parses.
            JSONObject jsonObject = new JSONObject(str);
            // Keys that are absent read as false, 0 or "" through the opt getters, so an object
            // lacking some keys still sets mNewDataParsed.
            mOutputIsExported = jsonObject.optBoolean("ISEXPORT");
            mNewSwitchStatus = jsonObject.optInt("smartkey_primary_switch");
            mNewSmartkeyStartApplicationId = jsonObject.optInt("smartkey_start_application_id");
            mNewSmartkeyLastSavedFunction = jsonObject.optInt("smartkey_last_saved_function");

            mNewSmartkeyStartApplicationName = jsonObject.optString("smartkey_start_application_name");
            mNewSmartkeyStartApplicationPackage = jsonObject.optString("smartkey_start_application_package");
            mNewSmartkeyStartClassName = jsonObject.optString("smartkey_start_class_name");
            mNewDataParsed = true;

            LogUtils.logDebug(TAG, "onWrite() mNewSwitchStatus = " + mNewSwitchStatus + ",mNewSmartkeyStartApplicationId = "
                    + mNewSmartkeyStartApplicationId + ",mNewSmartkeyLastSavedFunction = " + mNewSmartkeyLastSavedFunction
                    + ",mNewSmartkeyStartApplicationName = " + mNewSmartkeyStartApplicationName + ",mNewSmartkeyStartApplicationPackage = "
                    + mNewSmartkeyStartApplicationPackage + ",mNewSmartkeyStartClassName = " + mNewSmartkeyStartClassName + ",mOutputIsExported = "+ mOutputIsExported);

        } catch (JSONException e) {
            LogUtils.logDebug(TAG, "transfer exception , incompatible.");
        }
    }

    /**
     * Runs once writing ends and applies the values from the latest successful parse in onWrite.
     */
    @Override
    public void onWriteFinish(int code) {
        super.onWriteFinish(code);
        LogUtils.logDebug(TAG, "onWriteFinish() called with: code = [" + code + "], mOutputIsExported = "+mOutputIsExported+",IsExported = "+SmartKeyApp.isOverseas());
        // Data that did not parse, or that comes from the other layout (whose saved function numbers
        // map to different entries), is dropped. Nothing is cleared in that case.
        if (!mNewDataParsed || mOutputIsExported != SmartKeyApp.isOverseas()) {
            return;
        }
        // Every entry in the "smartkey" preferences file is removed, and the removal is committed
        // synchronously before any received value is written.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("smartkey", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.commit();
        // The switch value is written without a result check. Only the PreferenceHelper writes
        // below feed the retry condition.
        SmartKeyApp.setPrimarySwitch(mNewSwitchStatus);

        boolean applicationIdIsSuccess = PreferenceHelper.putInt(mContext, "smartkey_start_application_id", mNewSmartkeyStartApplicationId);
        boolean lastFunctionIdIsSuccess = PreferenceHelper.putInt(mContext, "smartkey_last_saved_function", mNewSmartkeyLastSavedFunction);
        boolean startApplicationPackageIsSuccess, startApplicationNameIsSuccess, startClassNameIsSuccess;
        startApplicationPackageIsSuccess = startApplicationNameIsSuccess = startClassNameIsSuccess = true;

        // Package, name and class are written only for a package that is neither null nor
        // "unknown". Otherwise those three stay unwritten, and their flags stay true so they
        // cannot trigger the retry.
        if (mNewSmartkeyStartApplicationPackage != null && !"unknown".equals(mNewSmartkeyStartApplicationPackage)) {
            LogUtils.logDebug(TAG, "isAvailable(mNewSmartkeyStartApplicationPackage) = "+isAvailable(mNewSmartkeyStartApplicationPackage) + ",mNewSmartkeyStartApplicationPackage = "+mNewSmartkeyStartApplicationPackage);

            startApplicationPackageIsSuccess = PreferenceHelper.putString(mContext, "smartkey_start_application_package", mNewSmartkeyStartApplicationPackage);
            startApplicationNameIsSuccess = PreferenceHelper.putString(mContext, "smartkey_start_application_name", mNewSmartkeyStartApplicationName);
            startClassNameIsSuccess = PreferenceHelper.putString(mContext, "smartkey_start_class_name", mNewSmartkeyStartClassName);
        }
        LogUtils.logDebug(TAG, "applicationIdIsSuccess = "+applicationIdIsSuccess + ",lastFunctionIdIsSuccess = "+lastFunctionIdIsSuccess+",startApplicationPackageIsSuccess = "+startApplicationPackageIsSuccess
        + ",startApplicationNameIsSuccess = "+startApplicationNameIsSuccess + ",startClassNameIsSuccess = "+startClassNameIsSuccess);

        // retry all writes once if any of them failed
        if(!applicationIdIsSuccess || !lastFunctionIdIsSuccess || !startApplicationPackageIsSuccess || !startApplicationNameIsSuccess || !startClassNameIsSuccess) {
            PreferenceHelper.putInt(mContext, "smartkey_start_application_id", mNewSmartkeyStartApplicationId);
            PreferenceHelper.putInt(mContext, "smartkey_last_saved_function", mNewSmartkeyLastSavedFunction);
            if (mNewSmartkeyStartApplicationPackage != null && !"unknown".equals(mNewSmartkeyStartApplicationPackage)) {
                PreferenceHelper.putString(mContext, "smartkey_start_application_package", mNewSmartkeyStartApplicationPackage);
                PreferenceHelper.putString(mContext, "smartkey_start_application_name", mNewSmartkeyStartApplicationName);
                PreferenceHelper.putString(mContext, "smartkey_start_class_name", mNewSmartkeyStartClassName);
            }
        }
        // Makes the fragment recheck its radio buttons against the restored function the next time
        // onResume() runs.
        SmartKeyMainFragment.refreshPending = true;

    }
}
