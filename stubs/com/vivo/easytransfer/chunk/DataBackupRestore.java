// Stand-in for the backup host's SDK base class com.vivo.easytransfer.chunk.DataBackupRestore. The
// host calls onInit with a mode (4: read the data out through onRead, 5: write it in through onWrite),
// then onReadFinish or onWriteFinish, and onClose at the end.
package com.vivo.easytransfer.chunk;

import android.content.Context;

public abstract class DataBackupRestore {
    public abstract String getInfo(int infoType);

    public abstract boolean onInit(Context context, int mode);

    public abstract boolean onBackup(ProgressCallBack callBack);

    public abstract boolean onRestore(ProgressCallBack callBack);

    public abstract int onRead(byte[] buffer);

    public abstract void onWrite(byte[] bytes, int off, int len);

    public void onReadFinish(int code) {
    }

    public void onWriteFinish(int code) {
    }

    public void onClose() {
    }
}
