package com.norsarix.parser;

import com.norsarix.DataEmitter;
import com.norsarix.DataSink;
import com.norsarix.callback.CompletedCallback;
import com.norsarix.future.Future;

import java.lang.reflect.Type;

/**
 * Converts T both ways between emitter and sink; getType reports T.
 */
public interface AsyncParser<T> {
	public Future<T> parse(DataEmitter emitter);

	public void write(DataSink sink, T value, CompletedCallback completed);

	public Type getType();
}
