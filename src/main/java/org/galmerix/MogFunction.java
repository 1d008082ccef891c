/*
 * Callback with a variable number of arguments, which plugins invoke to hand results back.
 */
package org.galmerix;

/**
 * エンジンがプラグインに渡すコールバック
 */
public interface MogFunction {
	void invoke(Object... args);
}
