/*
 * Converts between T and bytes: parse reads an emitter into a future value, write sends a value to
 * a sink, and getType reports T.
 */
package com.koushikdutta.async.parser;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.DataSink;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.Future;

import java.lang.reflect.Type;

public interface AsyncParser<T> {
	public Future<T> parse(DataEmitter emitter);

	public void write(DataSink sink, T value, CompletedCallback completed);

	public Type getType();
}
