package com.evrovan.speech.wakeup;

/**
 * 说明：JNI层封装口，返回格式为res-k1-k2-k3-score
 * 参数说明：
 * | 字段 | 类型 | 描述 | 示例 |
 * | --- | --- | --- | -- |
 * | res | Short | 唤醒词的序号，从0开始 | 1
 * | k1 | Int | 说话人id | 1234
 * | k2 | Int | 开始帧数 | 3000
 * | k3 | Int | 结束帧数 | 5000
 * | score | Float | 唤醒得分 | 2.341
 */
public class WakeUp {
    static {
        // The static block runs once, the first time the class is used, and binds every native
        // method below to the "wakeup" library (libwakeup.so on Android). It must finish before
        // any of those methods is called. If the library cannot be found or loaded,
        // System.loadLibrary throws UnsatisfiedLinkError, and this class fails to initialize.
        // Later uses of the class in the same process then throw NoClassDefFoundError instead of
        // retrying the load. Callers that want to report this through
        // IWakeUpStateListener.onInitFailed must catch the error where they first touch this
        // class.
        System.loadLibrary("wakeup");
    }

    /**
     * 功能：建网并导入唤醒网络权重参数
     * @param filename：权重文件名
     * @return：网络所占内存空间（单位B）
     */
    public static native int wakeup_build_net(String filename);

    /**
     * 功能：初始化引擎
     * @param cfg_path：配置文件路径
     * @return handle：引擎的handle
     */
    public static native long wakeup_init(String cfg_path);

    /**
     * 功能：唤醒流程
     * @param handle：引擎handle
     * @param cmd：AUP_RECORD_CMD_START| AUP_RECORD_CMD_CONT | AUP_RECORD_CMD_END
     * @param buf：一包语音内容，一般长度为256，最小为160
     * @param n：buf的长度
     * @param flag：保存语音请置为 AUP_FLAG_DATA_SAVE，不保存语音请置为 AUP_FLAG_DATA_NOSAVE
     * @return：唤醒成功的检测结果
     */
    public static native String wakeup_process(long handle, int cmd, short[] buf, int n, int[] flag);

    /**
     * 功能：释放引擎
     * @param handle：引擎handle
     */
    public static native void wakeup_release(long handle);

    /**
     * 功能：设置数据路径
     * @param dirname：数据路径
     * @return：0成功
     */
    public static native int wakeup_set_data_path(String dirname);

    /**
     * 功能：设置每包语音的长度
     * @param handle：引擎handle
     * @param packetlen：buf的长度
     * @return：0成功
     */
    public static native int wakeup_set_packet_len(long handle, int packetlen);

    /**
     * 功能：设置模型文件路径
     * @param filename：模型文件路径
     * @return：0成功
     */
    public static native int wakeup_set_model_path(String filename);

    /**
     * 功能：重置引擎，清空之前处理的数据
     * @param handle：引擎handle
     * @return：0成功
     */
    public static native int wakeup_reset(long handle);

    /**
     * 功能：设置唤醒敏感度
     * @param handle：引擎handle
     * @param sign：设置模型的唤醒敏感度
     * @return：0成功
     */
    public static native int wakeup_set_sensitivity(long handle, int sign);

    /**
     * 功能：输出解码器配置参数
     * @param handle：引擎handle
     * @param filename：解码器配置文件路径
     * @return：0成功
     */
    public static native int wakeup_print_parameter_file(long handle, String filename);

    /**
     * 功能：获取模型版本号
     * @param handle：引擎handle
     * @return：模型版本号字符串
     */
    public static native String wakeup_get_model_version(long handle);

    /**
     * 功能：设置线程数目
     * @param handle：引擎handle
     * @param thread_num：线程数目
     * @return：0成功
     */
    public static native int wakeup_set_thread_num(long handle, int thread_num);

    /**
     * 功能：获取引擎版本号
     * @return：引擎版本号字符串
     */
    public static native String wakeup_get_version();
}
