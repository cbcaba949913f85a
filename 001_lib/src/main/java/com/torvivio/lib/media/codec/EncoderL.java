/*
 * Handles encoder output through the codec's asynchronous callbacks instead of a polling thread.
 * Each available output buffer goes straight to MediaEncoder's output handler, which reports and
 * releases it; format changes, input availability and codec errors are only logged.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.blackbox.log.Log;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class EncoderL extends MediaEncoder {
	
	private final MediaCodec.Callback mMediaCodecCallback = new MediaCodec.Callback() {
		
		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
			Log.i("encoder", "onOutputFormatChanged@MediaCodec.Callback#" + format);
		}
		
		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int index,
				MediaCodec.BufferInfo info) {
			dequeueOutputBuffer(index, getOutputBuffer(index), info);
		}
		
		@Override
		public void onInputBufferAvailable(MediaCodec codec, int index) {
			Log.i("encoder", "onInputBufferAvailable@MediaCodec.Callback#" + index);
		}
		
		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException e) {
			Log.e("encoder", "onError@MediaCodec.Callback" + e.getDiagnosticInfo(), e);
		}
	};

	public EncoderL(String type, MediaEncoderCallback callback)
			throws IOException {
		super(type, callback);
		// Registered in the constructor so it is in place before the subclass's init() configures
		// and starts the codec.
		setCallback(mMediaCodecCallback);
	}
}
