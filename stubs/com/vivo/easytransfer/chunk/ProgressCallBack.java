// Stand-in for the backup host's SDK interface com.vivo.easytransfer.chunk.ProgressCallBack: what a
// data chunk reports while it is backed up or restored.
package com.vivo.easytransfer.chunk;

public interface ProgressCallBack {
    void onStart(int code);

    void onProgressCount(int current, int total);

    void onProgressSize(long current, long total);

    void onFinish(int code);
}
