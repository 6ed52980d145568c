/*
 * Buffers 16-bit samples, splits them into overlapping windowed frames and labels each frame
 * speech or silence from its energy and from a per-bin ratio of smoothed power to a tracked noise
 * floor. feed() is the entry point: it puts new samples after the ones carried from the last call,
 * runs detectFrames, copies the fully consumed samples to reservedBuf and moves the partial-frame
 * tail to the front. Results are written straight into the owning WavVadDetector's vadResult,
 * which this class both reads and sets, and until speech is found the consumed samples also go
 * into a bounded hold buffer. The detector pulls those samples out with readReserved and readHold
 * after each feed.
 */
package com.evrovan.speech.vad;

//三个缓存 该类维护原始语音片段、保持状态帧和用计算的预留帧 帧结构
public class VadCore {
    // 输入变量
    private int sampleRate;
    private WavVadDetector wavVadDetector;
    private int holdCapacity; // holdbuffer的长度，
    // 检测到语音之前的数据都放入到holdbuffer中。
    private int frameLen;
    private int frameShift;
    /**
     * feed() drops a whole chunk, without error, when carried plus new samples would exceed this.
     */
    private int bufferCapacity; // 原始数据片段的长度，帧长+预备帧长
    private int curLen; // 当前缓冲buffer的长度，
    // 每一次传入一个数据包，不足一帧的部分暂存，
    // 下次传入的数据加入到一起，如果够一帧了，就取一帧进行vad状态检测
    private int reservedLen; // 不足一帧、留到下次的数据长度
    private short[] inputBuf; // 原始数据缓存
    private int outLen; // 本次已检测的数据长度
    private short[] reservedBuf; // 本次已检测的数据
    private short[] holdBuf; // 保持帧，检测到语音前的数据
    private int holdLen; // holdbuf保存的长度
    // 已检测的帧数
    private int frameCount;

    /**
     * FFT input of fftLen values; only the first frameLen are written per frame and the rest keep
     * their initial zeros, so a 320-sample frame is zero-padded to a 512-point FFT.
     */
    private double windowed[];
    private double spectrumRe[];
    private double spectrumIm[];
    private double power[];
    private double[] smoothPower;
    private double[] window;
    /**
     * Per-bin smoothed power; floorTerm tracks the noise floor beneath it and prevLongTerm keeps
     * the previous tracking frame's longTerm for the floor update.
     */
    private double[] longTerm;
    private double[] prevLongTerm;
    private double[] floorTerm;
    /**
     * Smoothed ratio of longTerm to floorTerm for each bin, compared with the four band
     * thresholds.
     */
    private double[] spectralProb;
    private double[] smoothKernel; // 用来进行平滑运算的核，本平滑的意思是保证下标+/-halfsize的数都加上均可以

    //FFT 和平滑
    private int log2Size;
    private int[] bitRev;
    private double sinTab[];
    private double cosTab[];
    private int fftLen;
    private int halfBins;// 平滑和能量计算都是基于这个半长进行的
    /**
     * Bin numbers of the 2000, 4000 and 6000 Hz band edges.
     */
    private int freqLow;
    private int freqMid;
    private int freqHigh;
    private double thrLow;
    private double thrMidLow;
    private double thrMid;
    private double thrHigh;

    //其他状态
    private int speechFrames;// 本次检测中的有声帧数
    private int silentFrames;// 本次检测中的静音帧数
    private int initFrames; // 开头用来估计噪声的帧数
    // 平滑核宽度 = 2 * halfSmoothSize + 1
    private int halfSmoothSize;
    // 各种阈值
    private float decibelThreshold; //分贝阈值
    private double riseRatio; // 噪声跟踪锁住系数
    private double smoothF; // 频谱概率（信噪比轨迹）平滑系数
    private double smoothC; // 帧--帧衰减平滑系数
    private double smoothD; // 噪声底平滑系数

    public VadCore(int sampleRate, int frameSize, int frameShift,
                   int holdSize, int reservedSize, double mZ, double mC, double mP,
                   double mH, double b1, double b2, double b3, double b4,
                   int fftSize, int halfSmoothSize, WavVadDetector vad, int initFrames, float db) {
        this.sampleRate = sampleRate;
        this.frameLen= frameSize;
        this.frameShift = frameShift;
        this.bufferCapacity = this.frameLen + reservedSize;
        this.reservedLen = 0;
        this.curLen = 0;
        this.holdCapacity = holdSize;
        this.frameCount = 0;
        // The arguments are stored under other names: mZ becomes the long-term smoothing factor,
        // mC the floor smoothing, mP the rise ratio and mH the ratio smoothing.
        this.smoothC = mZ;
        this.smoothD = mC;
        this.riseRatio = mP;
        this.smoothF = mH;
        this.initFrames = initFrames;
        //传入的分贝有效阈值
        this.decibelThreshold = db;
        // 待检测的缓冲
        this.inputBuf = new short[this.bufferCapacity];
        this.reservedBuf = new short[this.bufferCapacity];
        this.outLen =0;
        //  检测到语音之前的数据保持缓存
        this.holdBuf = new short[this.holdCapacity];
        this.holdLen = 0;

        // 窗函数和FFT相关
        // 海明窗
        this.window = new double[this.frameLen];
        for (int i = 0; i < this.frameLen; i++) {
            // Hamming window sampled at half-integer points (2i+1)/frameLen, so it is symmetric
            // and does not reach the endpoints.
            this.window[i] = 0.54 - 0.46 * Math.cos(((2 * i) + 1) * 3.1415926 / this.frameLen);
        }
        // 这里平滑是基于FFT后得到的fftLen/2的信号
        this.fftLen = fftSize;
        // A 512-point FFT gives 257 bins, from DC up to half the sample rate.
        this.halfBins = ( this.fftLen / 2 ) + 1;
        // 频带分界点
        this.freqLow = (this.fftLen * 2000) / this.sampleRate;
        this.freqMid   = Math.min((this.fftLen * 4000) / this.sampleRate, this.halfBins - 1);
        this.freqHigh  = Math.min((this.fftLen * 6000) / this.sampleRate, this.halfBins - 1);
        this.thrLow = b1;
        this.thrMidLow = b2;
        this.thrMid = b3;
        this.thrHigh = b4;

        this.bitRev = new int[this.fftLen];
        this.sinTab = new double[this.fftLen / 2];
        this.cosTab = new double[this.fftLen / 2];
        this.windowed = new double[this.fftLen];
        this.spectrumRe = new double[this.fftLen];
        this.spectrumIm = new double[this.fftLen];

        // 平滑FFT运算结果
        this.power = new double[this.halfBins];
        this.smoothPower = new double[this.halfBins];
        this.longTerm =new double[this.halfBins];
        this.floorTerm = new double[this.halfBins];
        this.prevLongTerm = new double[this.halfBins];
        this.spectralProb = new double[this.halfBins];
        // 频谱概率初值为1
        for (int i = 0; i < this.halfBins; i++) {
            this.spectralProb[i] = 1;
        }

        // 平滑内核
        this.halfSmoothSize = halfSmoothSize;
        // Triangular kernel of width 2*halfSmoothSize+1 with centre weight 1; with halfSmoothSize
        // 8, h is 1/9 and the weights rise 1/9, 2/9 ... 8/9 toward the centre and fall back the
        // same way.
        this.smoothKernel = new double[halfSmoothSize * 2 + 1];
        double h = 1.0 / (halfSmoothSize + 1);
        for (int i = 0; i < this.halfSmoothSize; ++i) {
            this.smoothKernel[i] = (i + 1) * h;
            this.smoothKernel[(2 * halfSmoothSize) - i] = (i + 1) * h;
        }
        this.smoothKernel[this.halfSmoothSize] = 1.0;

        this.wavVadDetector = vad;
        initTables();
    }

    /*************************************************
     * @description 快速傅里叶变换基本操作和工作数组初始化
     *************************************************/
    private void initTables() {

        // Counts doublings from 1 up to fftLen, so fftLen must be a power of two for this loop to
        // end.
        this.log2Size = 0;
        for (int i = 1; i != this.fftLen; i *= 2)
            this.log2Size += 1;

        // bitRev[i] is i with its low log2Size bits reversed; with 8 points, 1 (001) maps to 4
        // (100) and 6 (110) maps to 3 (011).
        for (int i = 0; i < this.fftLen; i++) {
            this.bitRev[i] = 0;
            int j = i;
            for (int k = 0; k < this.log2Size; k++) {
                this.bitRev[i] = (this.bitRev[i] << 1) | (j & 1);
                j >>= 1;
            }
        }
        // Twiddle tables for angles 2*pi*i/fftLen over the first half turn.
        for (int i = 0; i < this.fftLen / 2; i++) {
            this.sinTab[i] = Math.sin(i * 6.2831852 / this.fftLen);
            this.cosTab[i] = Math.cos(i * 6.2831852 / this.fftLen);
        }
    }

    // 快速傅里叶变换，该FFT算法的基为2, 复数FFT
    private void fft(double[] inputBuf, double[] outReal, double[] outImag) {
        // Iterative radix-2 transform of a real input: samples are placed in bit-reversed order
        // with zero imaginary part, then log2Size passes of butterflies combine pairs of
        // subblocks, with the table index n*blockSize picking each twiddle.
        int j, k, n, m;
        int blockSize, blockEnd;
        double tr, ti;
        // 实部虚部
        for (int i = 0; i < this.fftLen; i++) {
            outReal[this.bitRev[i]] = inputBuf[i];
            outImag[this.bitRev[i]] = 0;
        }
        blockEnd = 1;
        blockSize = fftLen / 2;
        // 通过每一步扩展更大的点集，逐步将DFT变成更小的DFT。
        for (int step = 1; step <= this.log2Size; step++) {
            // Combine pairs of subblocks.
            j = 0;
            k = j + blockEnd;
            for (m = 0; m < blockSize; m++) {
                for (n = 0; n < blockEnd; n++) {
                    // (re + j*im) times (cos - j*sin): k's value is rotated by
                    // exp(-j*2*pi*n*blockSize/fftLen), which makes this the forward transform; j
                    // and k then take the sum and the difference.
                    tr = outReal[k] * this.cosTab[n * blockSize]
                            + outImag[k] * this.sinTab[n * blockSize];
                    ti = outImag[k] * this.cosTab[n * blockSize]
                            - outReal[k] * this.sinTab[n * blockSize];
                    outReal[k] = outReal[j] - tr;
                    outImag[k] = outImag[j] - ti;
                    outReal[j] = outReal[j] + tr;
                    outImag[j] = outImag[j] + ti;
                    j++;
                    k++;
                }
                // j now points past the block k just finished, which is the start of the next pair
                // of subblocks.
                j = k;
                k += blockEnd;
            }
            // 子块长度加倍，子块个数减半
            blockEnd = blockEnd * 2;
            blockSize = blockSize / 2;
        }
    }

    /**
     * Analyses every whole frame in inputBuf[0..curLen), stepping frameShift samples, so frames
     * overlap by frameLen - frameShift. Each frame gets a log energy of the raw samples, a
     * windowed FFT, a smoothed power spectrum, and then either noise initialisation or noise
     * tracking with a speech or silence vote counted in speechFrames or silentFrames.
     */
    private void detectFrames(int packetCount) {

        silentFrames = 0;
        speechFrames = 0;
        double freqEst[] = { 0, 0, 0, 0 };  // 四个频带中超过阈值的频点比例
        int cur;
        // 逐帧检测，不足一帧的数据留到下次
        for (cur = 0; cur + frameLen <= curLen; cur += frameShift) {

            frameCount++;

            double energy = 0.0;// vad使用的能量
            double weightSum = 0.0;
            for (int i = 0; i < frameLen; i++) {
                // 加窗形成新的FFT帧
                windowed[i] = inputBuf[cur + i] * window[i];
                // 这里是算的能量，用于VAD检测依据，加窗之前的能量！
                energy += inputBuf[cur + i] * inputBuf[cur + i];
            }
            energy = energy / frameLen;
            // Adding double epsilon keeps log10 finite on an all-zero frame; the result, in dB of
            // mean square amplitude, is compared with decibelThreshold below.
            energy = energy + 2.2204e-16;
            energy = 10.0 * Math.log10(energy);

            // FFT
            fft(windowed, spectrumRe, spectrumIm);
            // 取绝对值形成能量图，去掉0点的频率
            power[0] = 0.0;

            // Bins 1 to halfBins-1 get squared magnitude; bin 0 is zeroed just above so a constant
            // offset adds nothing.
            for (int i = 1; i < halfBins; i++) {
                power[i] = spectrumRe[i] * spectrumRe[i] + spectrumIm[i] * spectrumIm[i];
            }
            // 用平滑核做加权平均：开头部分核不完整
            for (int i = 1; i < this.halfSmoothSize; i++) {
                // Near the low edge the kernel is cut at bin 0, and dividing by the sum of the
                // weights actually used keeps each value an average; smoothPower[0] is never
                // written and stays 0.
                smoothPower[i] = 0.0;
                weightSum = 0.0;
                for (int j = 0; j <= (this.halfSmoothSize + i); j++) {
                    smoothPower[i] = smoothPower[i] + power[j] * this.smoothKernel[j - i + this.halfSmoothSize];
                    weightSum = weightSum + this.smoothKernel[j - i + this.halfSmoothSize];
                }
                smoothPower[i] = smoothPower[i] / weightSum;
            }
            // Full kernel span; with halfSmoothSize 8 and 257 bins this covers bins 8 to 247.
            for (int i = this.halfSmoothSize; i < this.halfBins - 1 - this.halfSmoothSize; i++) {
                smoothPower[i] = 0.0;
                weightSum = 0.0;
                for (int j = (i - this.halfSmoothSize); j <= (this.halfSmoothSize + i); j++) {
                    smoothPower[i] = smoothPower[i] + power[j] * smoothKernel[j - i + this.halfSmoothSize];
                    weightSum = weightSum + smoothKernel[j - i + this.halfSmoothSize];
                }
                smoothPower[i] = smoothPower[i] / weightSum;
            }
            // 结尾部分核不完整
            for (int i = this.halfBins - 1 - this.halfSmoothSize; i < this.halfBins - 1; i++) {
                // Kernel cut at the top edge; bins halfBins-1-halfSmoothSize to halfBins-2 are
                // done here, and the last bin is never written and stays 0.
                smoothPower[i] = 0.0;
                weightSum = 0.0;
                for (int j = i - this.halfSmoothSize; j < this.halfBins; j++) {
                    smoothPower[i] = smoothPower[i] + power[j] * this.smoothKernel[j - i + this.halfSmoothSize];
                    weightSum = weightSum + this.smoothKernel[j - i + this.halfSmoothSize];
                }
                smoothPower[i] = smoothPower[i] / weightSum;
            }

            // 第一个数据包的前initFrames帧用来估计噪声
            if (packetCount == 1 && this.frameCount <= this.initFrames) {
                // During the first initFrames frames of the first packet, longTerm, floorTerm and
                // prevLongTerm each add smoothPower/initFrames, so after 20 frames all three hold
                // the mean opening spectrum; these frames cast no vote. If the first packet holds
                // fewer frames, the sums are still divided by initFrames.
                for (int i = 0; i < this.halfBins; i++) {
                    this.longTerm[i] = this.longTerm[i] + smoothPower[i] / this.initFrames;
                    this.floorTerm[i] = this.floorTerm[i] + smoothPower[i] / this.initFrames;
                    this.prevLongTerm[i] = this.prevLongTerm[i] + smoothPower[i] / this.initFrames;
                }
            } else {

                // (1) noise tracking
                for (int i = 0; i < this.halfBins; i++) {
                    // Exponential average; with smoothC 0.8 the new frame has weight 0.2.
                    this.longTerm[i] = this.smoothC * this.longTerm[i] + (1 - this.smoothC) * smoothPower[i]; // smooth
                }
                for (int i = 0; i < this.halfBins; i++) {
                    // When longTerm is above the floor, the floor moves with weight 1-smoothD
                    // toward (longTerm - riseRatio*prevLongTerm)/(1-riseRatio), which equals
                    // longTerm when it is steady; when longTerm is at or below the floor, the
                    // floor drops to it at once.
                    if (this.floorTerm[i] < this.longTerm[i])
                        this.floorTerm[i] = this.smoothD * this.floorTerm[i] + (1 - this.smoothD) * ((this.longTerm[i] - this.riseRatio * this.prevLongTerm[i]) / (1 - this.riseRatio)); // smooth
                    else
                        this.floorTerm[i] = this.longTerm[i];
                }
                // (2) calc feature
                for (int i = 0; i < this.halfBins; i++) {
                    // A ratio near 1 means the bin sits at its noise floor; epsilon avoids
                    // division by zero.
                    this.spectralProb[i] = this.smoothF * this.spectralProb[i] + (1 - this.smoothF) * (this.longTerm[i] / (this.floorTerm[i] + 2.2204e-16));
                }

                // (3) frame-level decision
                for (int i = 0; i < 4; i++) {
                    freqEst[i] = 0;
                }

                // 分成4个频带
                for (int i = 1; i < this.freqLow; i++) {
                    // Each band counts bins whose ratio reaches that band's threshold, from thrLow
                    // up to thrHigh toward higher frequencies; bin 0 and the last bin are left
                    // out.
                    if (this.spectralProb[i] >= this.thrLow)
                        freqEst[0]++;
                }
                for (int i = this.freqLow; i < this.freqMid; i++) {
                    if (this.spectralProb[i] >= this.thrMidLow) {
                        freqEst[1]++;
                    }
                }
                for (int i = this.freqMid; i < this.freqHigh; i++) {
                    if (this.spectralProb[i] >= this.thrMid)
                        freqEst[2]++;
                }
                for (int i = this.freqHigh; i <= this.halfBins - 2; i++)  {
                    if (this.spectralProb[i] >= this.thrHigh)
                        freqEst[3]++;
                }

                // 中高频区间内超过阈值的频点达到一半
                int upperBandsActive = 0;
                // Compares the count over bins freqMid to halfBins-2 with half of their number; at
                // 16 kHz with 512 points that is 128 bins, so 64 qualifying bins set the flag.
                if (((freqEst[2] + freqEst[3]) / (this.halfBins - 1 - this.freqMid)) >= 0.5) {
                    upperBandsActive = 1;
                }
                // 频率比例计算
                freqEst[0] = freqEst[0] / (this.freqLow - 1);
                freqEst[1] = freqEst[1] / (this.freqMid - this.freqLow);
                freqEst[2] = freqEst[2] / (this.freqHigh - this.freqMid);
                freqEst[3] = freqEst[3] / (this.halfBins - 1 - this.freqHigh);

                int currentFreqZones = 0; // 比例达到0.3的频带数
                for (int i = 0; i < 4; i++) {
                    if (freqEst[i] >= 0.3)
                        currentFreqZones++;
                }

                // Energy below the threshold means silence whatever the spectrum; otherwise speech
                // needs one band at 30% or more, or the upper-band flag.
                if (energy < this.decibelThreshold) { // 低于分贝阈值
                    silentFrames++; // 是静音的标志
                } else {
                    if ((currentFreqZones >= 1) || upperBandsActive == 1) { // 不然去看频率谱
                        speechFrames++;
                    } else {
                        silentFrames++;
                    }
                }
                // prevLongTerm changes only on tracking frames, so the next floor update uses this
                // frame's longTerm.
                System.arraycopy(this.longTerm, 0, this.prevLongTerm, 0, this.halfBins);
            }

        }

        // cur is the first frame start that no longer fits: with frameLen 320, frameShift 160 and
        // curLen 1000, frames start at 0, 160, 320, 480 and 640, the loop stops at 800, and the
        // 200 samples from 800 on are carried, 160 of which were already in the last frame.
        this.reservedLen = curLen - cur;  // 不够帧长度的保留下来

    }

    // 这里进行FFT计算和VAD检测
    public void feed(short[] curBuff, int buffLen, int packetCount) {

        // Null or empty input leaves all state as it was.
        if (curBuff == null || buffLen <= 0) {
            return;
        }
        // 判断是否传过来的数据超过了缓存大小
        this.curLen = buffLen + this.reservedLen;
        // An oversized chunk is dropped whole and the carried samples stay for the next call.
        if (this.curLen > this.bufferCapacity) {
            return;
        }
        // 将新读进来的数据放到buffer的后部！
        System.arraycopy(curBuff, 0, this.inputBuf, this.reservedLen,
                buffLen);
        // Per-chunk counts, also cleared in detectFrames, so isSpeech below reflects only this
        // chunk.
        this.speechFrames = 0;
        this.silentFrames = 0;
        // FFT
        detectFrames(packetCount);
        // 还没有检测到语音时，将缓存数据保持
        if (wavVadDetector.vadResult.speechFound == false)
            appendHold();
        // 保存本次已检测的数据，残余不足一帧的数据移到缓存前部
        System.arraycopy(this.inputBuf, 0, this.reservedBuf, 0, this.curLen
                - this.reservedLen);
        // appendHold above has already run with the previous call's outLen and reservedBuf, so the
        // hold buffer receives each chunk one call later; outLen now counts the samples handed on
        // from this call.
        this.outLen = this.curLen - this.reservedLen;
        short[] shiftBuf = new short[this.reservedLen];
        System.arraycopy(this.inputBuf, this.outLen, shiftBuf, 0, this.reservedLen);
        System.arraycopy(shiftBuf, 0, this.inputBuf, 0, this.reservedLen);
        // A chunk counts as speech if any of its frames voted speech.
        boolean isSpeech = speechFrames > 0;
        // 区分有声尾部和静音尾部，每帧按0.01秒计
        if (wavVadDetector.vadResult.speech == true && !isSpeech) {
            // The first silent chunk after a speech chunk restarts endWaitTime at its own length
            // and each further silent chunk adds its length: speech, then two silent chunks of 4
            // frames each give 0.04 s and then 0.08 s; a speech chunk leaves the value unchanged.
            wavVadDetector.vadResult.endWaitTime = (speechFrames + silentFrames) * 0.01;
        } else if (wavVadDetector.vadResult.speech == false && !isSpeech) {
            wavVadDetector.vadResult.endWaitTime += (speechFrames + silentFrames) * 0.01; // 先累计
        }
        wavVadDetector.vadResult.speech = isSpeech;
        // firstFound is true only on the call where speech is first found, which tells the
        // detector to read the hold buffer then; speechFound then stays true.
        if (wavVadDetector.vadResult.speech == true
                && wavVadDetector.vadResult.speechFound == false) {
            wavVadDetector.vadResult.firstFound = true;
            wavVadDetector.vadResult.speechFound = true;
        } else if (wavVadDetector.vadResult.speechFound) {
            wavVadDetector.vadResult.firstFound = false;
        }
    }

    // 把上次检测的数据追加到保持缓存，超出容量时丢弃最旧的数据
    private void appendHold() {
        // Keeps the newest holdCapacity samples: with capacity 8192, holdLen 8000 and outLen 400,
        // over is 208, the oldest 208 are dropped, the remaining 7792 move to the front and the
        // 400 new samples fill 7792 to 8191.
        if (this.holdLen + this.outLen > this.holdCapacity) {// 超出来的多余的
            int over = this.holdLen + this.outLen - this.holdCapacity;
            short[] temp = new short[this.holdLen - over];// 需要保留
            System.arraycopy(this.holdBuf, over, temp, 0, this.holdLen- over); // 取后段
            System.arraycopy(temp, 0, this.holdBuf, 0, this.holdLen - over);// 放在前段
            System.arraycopy(this.reservedBuf, 0, this.holdBuf,this.holdCapacity - this.outLen, this.outLen);// 增加到后段
            this.holdLen = this.holdCapacity;
        } else {
            System.arraycopy(this.reservedBuf, 0, this.holdBuf, this.holdLen, this.outLen);
            this.holdLen += this.outLen;
        }
    }

    // 读出本次已检测的数据
    public int readReserved(short[] buf, int start) {
        // Copies this call's consumed samples to buf at start and returns their count; the caller
        // must leave room for outLen, and a second read before the next feed returns the same
        // samples.
        if (buf == null || this.outLen <= 0) {
            return 0;
        }
        System.arraycopy(this.reservedBuf, 0, buf, start, this.outLen);
        return this.outLen;
    }

    // 把保持缓存中的数据读取到buf中
    public int readHold(short[] buf, int start) {
        // Copies the whole hold buffer without clearing it, so every read returns all of it.
        if (buf == null || this.holdLen <= 0) {
            return 0;
        }
        System.arraycopy(this.holdBuf, 0, buf, start, this.holdLen);
        return this.holdLen;
    }
}
