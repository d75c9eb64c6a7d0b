/*
 * Records microphone audio as AMR narrowband into a given file through a MediaRecorder that start
 * creates and stop releases, and reports a loudness level from 0 to 11 smoothed over repeated
 * polls. getAmplitudeEMA reads the live recorder, so it belongs between a successful start and
 * stop.
 */
package voicerecord;

import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音：麦克风录制AMR格式到指定文件，并给出平滑后的音量（0~11）
 */
public class VoiceRecorder {
	/** 音量平滑系数 */
	private static final double EMA_FILTER = 0.6;
	/** getMaxAmplitude()的最大值 */
	private static final double MAX_AMPLITUDE = 32767.0;
	/** 音量图片的最高级别（mirc_0~mirc_11） */
	private static final double MAX_LEVEL = 11.0;

	private MediaRecorder mRecorder;
	private double mEMA = 0.0;

	/** 开始录音，无法启动时返回false */
	public boolean start(File file) {
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			mEMA = 0.0;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
			return false;
		}
	}

	/** 停止录音并释放 */
	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 录音时间太短时stop()会抛出异常
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** 平滑后的音量，0~11 */
	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Each poll weights the new reading 0.6 and the previous value 0.4, e.g. from 0 with
		// readings of 10 it gives 6, then 8.4.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	/** 上次调用以来的最大音量，换算到0~11 */
	private double getAmplitude() {
		// Full scale 32767 maps to 11, so a reading of 16384 gives about 5.5.
		return MAX_LEVEL * mRecorder.getMaxAmplitude() / MAX_AMPLITUDE;
	}
}
