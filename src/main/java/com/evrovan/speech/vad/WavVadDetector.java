/*
 * Wraps VadCore with session logic: each detect call feeds one chunk, then from the shared
 * VadResult decides whether to copy samples into wavBuff, end the voice after a long trailing
 * silence, or time out when no speech starts. On the chunk where speech first appears, the
 * pre-speech hold buffer is copied in ahead of that chunk's samples so the audio stays in time
 * order. extractSlice then hands out the gathered samples in multiples of a slice size and keeps
 * the rest for the next call. The thresholds and wait limits are static and shared by all
 * instances.
 */
package com.evrovan.speech.vad;

import com.evrovan.speech.utils.LogUtil;

import java.util.Arrays;

public class WavVadDetector {
    /**
     * Number of opening frames VadCore averages into its first noise estimate.
     */
    private static int initFrames = 20;
    /**
     * Seconds of trailing silence after speech before the voice may end.
     */
    public static double maxEndWaitTime = 1;
    /**
     * Seconds to wait for speech before a timeout is reported.
     */
    public static double maxBeginWaitTime = 5;
    public VadResult vadResult;
    /**
     * Gathered speech, valid up to wavBuffLen; 32768 samples is about 2 s at 16 kHz.
     */
    private short[] wavBuff; // wav路径时临时储存wav数据
    private int wavBuffLen; // 计数
    private int wavOffSet; // wav回传时候的开始位置
    private int sampleRate; // 采样频率
    private VadCore vadCore; // VAD内核
    private boolean isStop; // 停止标识
    /**
     * Passed to VadCore as packetCount, so noise initialisation happens only on the first detect
     * call.
     */
    private int frameCount; // 已送入的数据包数
    private int holdSize;
    private boolean isAutoStop;//是否开启自动截断
    // 判定有声帧的能量分贝阈值
    private static float decibelThreshold = 55f;

    public WavVadDetector(int bitDepth, // 量化精度
                          int sampleRate, // 采样频率
                          int frameSize, // 帧长
                          int frameShift, // 帧移
                          int holdSize, // 保持状态的数量
                          int reservedSize, // 加入有声帧缓存之前的有声片段数量
                          double mZ, // 频谱衰减平滑系数，main body，衰减
                          double mC, // 频谱衰减平滑系数
                          double mP, // 噪声跟踪锁住系数，防止快速跟踪，范围0--1，越小越容易锁住
                          double mH, // 频谱概率平滑系数 TC
                          double b1, // 频谱概率的阈值，用于检测静音或者有效帧
                          double b2, // 本阈值用于有效帧，见b1说明
                          double b3, // 本阈值用于有效帧，见b1说明
                          double b4, // 本阈值用于有效帧，见b1说明
                          int fftSize, // FFT长度
                          int halfSmoothSize, // 平滑宽度的一半
                          int maxRecordTime,
                          boolean autoStop) {
        this.sampleRate = sampleRate;
        this.holdSize = holdSize;
        this.isAutoStop = autoStop;

        vadResult = new VadResult();
        // 创建VadCore核心 维护vad状态、hold缓存、预留（补齐一个帧长）缓存数据，进行voiced unvoiced silence检测
        vadCore = new VadCore(sampleRate, frameSize, frameShift,
                holdSize, reservedSize + holdSize, mZ, mC, mP, mH, b1, b2, b3, b4,
                fftSize, halfSmoothSize, this, initFrames,
                decibelThreshold);
        // VadCore receives reservedSize + holdSize as its reserve, so its input buffer holds
        // frameSize + reservedSize + holdSize samples.
        wavBuff = new short[32768];

        wavBuffLen = 0;
        wavOffSet = 0;
        isStop = false;
        frameCount = 0;
    }

    /**
     * Negative values are ignored; the value is read only when a detector is built, so it applies
     * to detectors constructed afterward.
     */
    public static void setDecibelThreshold(float db) {
        if (db < 0) {
            return;
        }
        WavVadDetector.decibelThreshold = db;
    }

    /**
     * Accepts 0 to 30 seconds; other values are ignored.
     */
    public static void setMaxBeginWaitTime(double seconds) {
        if (seconds < 0 || seconds > 30) {
            return;
        }
        WavVadDetector.maxBeginWaitTime = seconds;

    }

    /**
     * Accepts 0 to 10 seconds; other values are ignored.
     */
    public static void setMaxEndWaitTime(double seconds) {
        if (seconds < 0 || seconds > 10) {
            return;
        }
        WavVadDetector.maxEndWaitTime = seconds;
    }

    // 从Holdbuffer中读取speech
    private void collectSpeech() {
        // Appends the whole hold buffer to wavBuff; it runs on the chunk where firstFound is set,
        // so the audio just before speech is kept.
        int holdLen = vadCore.readHold(wavBuff, wavBuffLen);
        wavBuffLen += holdLen;
    }

    // VAD有声后,从Reserved Buffer读取数据
    private void advanceVadBuffer() {
        // Appends the samples VadCore consumed in this feed; the check adds curDetectSize once
        // more to the updated length, so it ends the voice when one more chunk of that size would
        // no longer fit.
        int curDetectSize = vadCore.readReserved(wavBuff, wavBuffLen);
        wavBuffLen += curDetectSize;
        if (wavBuffLen + curDetectSize >= wavBuff.length) {
            LogUtil.loge("Stop voice by vad overflow");
            vadResult.voiceEnded = true;
            isStop = true;
        }
    }

    /*************************************************
     * @description
     *             VAD赋值，并根据speech有效出入做检测
     *************************************************/
    public VadResult detect(short[] audioBuff, int buffLen) {
        // Feeding first means vadResult already reflects this chunk when the branches below run.
        vadCore.feed(audioBuff, buffLen, ++frameCount);

        if (vadResult.speechFound) {
            if (vadResult.speech) {
                if (vadResult.firstFound) {
                    collectSpeech();
                }
                // VAD-FRONT-END continuous hold size
                advanceVadBuffer();
            } else {
                // VAD-BACK-END just one hold size
                if (vadResult.endWaitTime < maxEndWaitTime) {
                    // 如果尾部等待时间小于最大尾部等待时间
                    advanceVadBuffer();
                } else {
                    // Trailing silence has reached maxEndWaitTime: with autoStop the voice ends
                    // and this last chunk is still appended, while without it the chunk's samples
                    // are not appended.
                    LogUtil.log("wavVadDetectorRes # ready to auto stop, isAutoStop:" + isAutoStop);
                    if (isAutoStop) {
                        isStop = true;
                        vadResult.voiceEnded = true;
                        advanceVadBuffer();
                    }
                }
            }
        } else {
            // VAD-BACK-END no speech found
            if (vadResult.beginWaitTime < maxBeginWaitTime) {
                LogUtil.log("MAX_BEGIN_WAIT_TIME is:" + maxBeginWaitTime + ", current wait time is:" + vadResult.beginWaitTime);
                // The wait grows by the chunk's length, 320 samples at 16000 Hz adding 0.02 s; the
                // test comes before the add, so the timeout fires on the first chunk after the
                // total reaches maxBeginWaitTime.
                vadResult.beginWaitTime += (buffLen * 1.0) / sampleRate;
            } else {
                LogUtil.loge(" no speech found in max wait begin time, send speech time out error.");
                // VadTask reacts to speechTimeOut by reporting an error and to voiceEnded by
                // stopping.
                isStop = true;
                vadResult.voiceEnded = true;
                vadResult.speechTimeOut = true;
            }
        }
        return vadResult;
    }

    // 取出已检测的有声数据，长度按sliceSize对齐
    public short[] extractSlice(int sliceSize) {
        // Returns null before speech is found or when nothing is ready; otherwise, unless
        // stopping, it rounds down to whole slices, and when stopping it sends everything
        // zero-padded to a multiple. With sliceSize 320, 1000 pending samples give 960 now and
        // keep 40, while on stop they give an array of 1280 whose last 280 are zero.
        short[] wavBuffTemp = null;
        if (vadResult.speechFound && sliceSize > 0) {
            int reservedSize = wavBuffLen - wavOffSet; // 需要处理的数据长度
            if (reservedSize < 0) {
                LogUtil.loge(String.format("Detectwav # reservedSize:%d < 0", reservedSize));
            } else {
                int processedDataLen = reservedSize;
                // 如果是结束数据，不保留不完整帧
                if (!isStop) {
                    processedDataLen -= processedDataLen % sliceSize; // 一般是保留了小尾巴长度
                }
                if (processedDataLen <= 0) {
                    LogUtil.loge(String.format("Detectwav # processedDataLen <= 0:%d，curDetectSize:%d, wavOffSet:%d ", processedDataLen, wavBuffLen, wavOffSet));
                } else {
                    // Caps the copy at the end of wavBuff.
                    if (wavOffSet + processedDataLen >= wavBuff.length) {
                        processedDataLen = wavBuff.length - wavOffSet;
                    }
                    // 全部数据帧对齐，将本次应该发送的数据输出
                    if (processedDataLen % sliceSize != 0) {// 如果全部加上之后还是没有对齐，肯定是要发送完所有，不用管反正要发送
                        wavBuffTemp = new short[processedDataLen
                                + sliceSize - (processedDataLen % sliceSize)];
                    } else {
                        wavBuffTemp = new short[processedDataLen];
                    }

                    System.arraycopy(wavBuff, wavOffSet, wavBuffTemp, 0,
                            processedDataLen);

                    if (processedDataLen < wavBuffTemp.length) {
                        Arrays.fill(wavBuffTemp, processedDataLen,
                                wavBuffTemp.length, (short) 0);
                    }
                    // 将未传输部分更新到wav数组
                    if (processedDataLen < wavBuffLen) {
                        // Copies the unsent tail from index processedDataLen down to wavOffSet.
                        // wavOffSet always stays 0 here.
                        System.arraycopy(wavBuff, processedDataLen, wavBuff,
                                wavOffSet, wavBuffLen - processedDataLen);
                    }

                    // After the shift the kept tail sits at the front, and wavBuffLen now counts
                    // only it.
                    wavBuffLen -= processedDataLen;
                }
            }
        } else {
            LogUtil.loge(String.format("Detectwav # !this.res.m_is_speech_found:%b || sliceSize <= 0: %d", vadResult.speechFound, sliceSize));
        }
        return wavBuffTemp;
    }

    /*************************************************
     * @description 返回VAD检测的结果
     *************************************************/
    public class VadResult {
        /**
         * Once set, detect keeps returning it, and VadTask treats it as the end of input.
         */
        public boolean voiceEnded;
        public boolean speechFound;
        public boolean speech;
        public boolean firstFound;
        public boolean speechTimeOut;
        public double beginWaitTime; // 单位秒
        public double endWaitTime; // 单位秒

        public VadResult() {
            voiceEnded = false;
            speechFound = false;
            speech = false;
            firstFound = false;
            speechTimeOut = false;
            beginWaitTime = 0;
            endWaitTime = 0;
        }

        @Override
        public String toString() {
            return String
                    .format(
                            "m_is_speech_found:%b,m_is_speech:%b,m_is_first_found:%b,m_speech_time_out:%b,m_begin_wait_time:%f, m_end_wait_time:%f,m_voiceEnded:%b",
                            speechFound, speech, firstFound,
                            speechTimeOut, beginWaitTime, endWaitTime,
                            voiceEnded);
        }

    }
}
