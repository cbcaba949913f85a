/*
 * Sets up the shared encoder base for AMR narrowband audio ("audio/3gpp"): one channel at 8000 Hz
 * and 12200 bit/s, with a caller-given maximum input size. Both error hooks are empty, so reader
 * and encoder errors are not reported from here.
 */
package com.torvivio.lib.blackbox.mediacodec.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.media.codec.MediaEncoder;
import com.torvivio.lib.media.reader.MediaReader;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AMREncoder extends EncoderBase {
	public final static String MIME = "audio/3gpp";
	
	public final static int SAMPLE_SIZE = 32;
	private final int SAMPLE_RATE = 8000; //sample rate in HZ 
    private final int BIT_RATE = 12200;
    
    /**
     * Read only when the format is built in open, so setMaxInputSize must be called before open to
     * have an effect.
     */
    private int mMaxInputSize;

	public AMREncoder(MediaEncoder.MediaEncoderCallback callback, int maxInputSize) throws IOException {
		super(MIME, callback);
		mMaxInputSize = maxInputSize;
	}

	public void setMaxInputSize(int size) {
		mMaxInputSize = size;
	}
	
	@Override
	protected MediaFormat createMediaForamt() {

		MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
		
		// Bounds the codec input buffers, and onData copies each whole chunk into one such buffer.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mMaxInputSize);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		
		return format;
	}

	@Override
	public void onError(MediaReader reader, int errorCode) {

	}

	@Override
	protected void onError(Throwable tr) {

	}

}
