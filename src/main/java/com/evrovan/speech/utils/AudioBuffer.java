/*
 * Holds a fixed number of 16-bit samples for live recognition. append fills the buffer and, once
 * it is full, keeps only the newest samples. getSamples returns a copy, and clear starts over with
 * a zeroed array.
 */
package com.evrovan.speech.utils;

/**
 * 实时识别时语音缓存处理
 */

public class AudioBuffer {

	private short[] buffer;
	private int capacity;
	private int count;
	
	public AudioBuffer(int capacity){
		this.buffer = new short[capacity];
		this.capacity = capacity;
		this.count = 0;
	}
	
	public void append(short[] toAppend){
		if(toAppend == null || toAppend.length == 0) return;
		int appendCount = toAppend.length;
		
		// Fast path: the new samples fit after the current ones.
		if(this.capacity - this.count >= appendCount){
			System.arraycopy(toAppend, 0, this.buffer, this.count, appendCount);
			this.count += appendCount;
		}
		// 超出缓存容量时丢弃最早的数据
		else{
			// Example: with capacity 10, count 8 and 4 new samples, discard is 2, old samples 2..7
			// move to 0..5 and the new ones fill 6..9.
			int discard = appendCount - (this.capacity - this.count);
			
			short[] temp = new short[this.capacity];
			System.arraycopy(this.buffer, 0, temp, 0, this.count);			
			System.arraycopy(temp, discard, this.buffer, 0, this.count - discard);
			
			System.arraycopy(toAppend, 0, this.buffer, this.capacity - appendCount, appendCount);
			this.count = this.capacity;
		}
	}
	
	/**
	 * 获取录音数据
	 */
	public short[] getSamples(){
		short[] ret;
		// 缓存已满数据
		if(this.count == this.capacity){
			ret = this.buffer.clone();
		}
		// 缓存未满数据
		else{
			// 按320个采样点对齐，不足部分丢弃
			int size = this.count / 320 * 320;
			// A count of 1000 gives 960 samples, so a partial buffer is returned only as whole
			// 320-sample blocks.
			ret = new short[size];
			System.arraycopy(this.buffer, 0, ret, 0, ret.length);
		}
		return ret;
	}
	
	/**
	 * 清空录音缓存
	 */
	public void clear(){
		this.buffer = new short[this.capacity];
		this.count = 0;
	}
}
