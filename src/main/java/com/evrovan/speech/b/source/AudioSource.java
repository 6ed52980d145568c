package com.evrovan.speech.b.source;

/**
 * AudioRecorder calls init, start, read until hasData is false, then stop and release.
 */
public abstract class AudioSource implements Controllable {
    //初始化成功返回0,失败返回错误码
    public abstract int init();

    //将数据存放到buffer中，成功返回读取的buffer大小，出错返回错误码
    public abstract int read(short[] buffer, int start, int end);

    //释放资源
    public abstract boolean release();

    //返回最小的buffer大小
    public abstract int getBufferSize();

    //是否有可读入的数据
    public abstract boolean hasData();

    //暂停数据录制,默认支持暂停
    public boolean canPause() {
        // Subclasses may override canPause and canResume to really pause and restart capture.
        return true;
    }

    //恢复数据录制
    public boolean canResume() {
        return true;
    }
}
