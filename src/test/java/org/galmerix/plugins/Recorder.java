/*
 * Builds named MogFunction callbacks that a test hands to the code under test.
 */
package org.galmerix.plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galmerix.MogFunction;

/** The engine's side of the callbacks: records each call as "name[args]", and its arguments. */
final class Recorder {
	final List<String> calls = new ArrayList<>();
	final List<Object[]> args = new ArrayList<>();

	MogFunction as(String name) {
		return values -> {
			// deepToString prints nested arrays in full, e.g. "buy[sku, [1, 2]]".
			calls.add(name + Arrays.deepToString(values));
			args.add(values);
		};
	}
}
