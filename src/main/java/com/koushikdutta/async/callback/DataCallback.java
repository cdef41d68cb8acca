/*
 * Callback handed each buffer of bytes from an emitter; the nested default discards the data and
 * recycles the buffer.
 */
package com.koushikdutta.async.callback;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

public interface DataCallback {
	public void onDataAvailable(DataEmitter emitter, ByteBufferList bb);

	public class NullDataCallback implements DataCallback {
		@Override
		public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
			bb.recycle();
		}
	}
}
