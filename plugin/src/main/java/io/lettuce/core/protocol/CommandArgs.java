/*
 * Turns a command's argument list into comma-joined text for a trace. extractAllParams walks
 * singularArguments up to a configured count, extractArgValue converts each argument by its type,
 * and handleByteArray labels raw bytes as serialized, binary or text before cutting them to
 * length. The nested SingularArgument subclasses are marked @SkipLoad and declare the fields this
 * code reads; their toString methods delegate through OriginMethod.call().
 */
package io.lettuce.core.protocol;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce7_0.WeaveConf;

@Weaving
public class CommandArgs<K, V> {
	
	final List<SingularArgument> singularArguments = new ArrayList<>(10);
	
	public String extractAllParams() {
		if (singularArguments == null || singularArguments.isEmpty()) {
			return null;
		}

		List<String> params = new ArrayList<>();
		int count = 0;
		// The counter rises for every argument examined, including ones that yield nothing, so
		// with a max of 2 and arguments "a", an empty value and "c", only the first two are looked
		// at and the result is "a"; a max of zero or less returns null.
		int maxCount = WeaveConf.trace_redis_lettuce_args_count;
		for (SingularArgument arg : singularArguments) {
			if (count++ >= maxCount) {
				break;
			}
			String val = extractArgValue(arg);
			if (val != null && !val.isEmpty()) {
				params.add(val);
			}
		}

		// Yields null rather than an empty string when no argument produced text.
		return params.isEmpty() ? null : String.join(",", params);
	}
	
	@SuppressWarnings("unchecked")
	private String extractArgValue(SingularArgument arg) {
		if (arg == null) {
			return null;
		}
		try {
			if (arg instanceof KeyArgument) {
				KeyArgument<K, V> keyArg = (KeyArgument<K, V>) arg;
				if (keyArg.key instanceof ByteBuffer) {
					ByteBuffer bb = (ByteBuffer) keyArg.key;
					// Reading the bytes moves the buffer position; rewind sets it back to zero so
					// the buffer can still be written out.
					byte[] bytes = new byte[bb.remaining()];
					bb.get(bytes);
					bb.rewind();
					return handleByteArray(bytes);
				} else if (keyArg.key instanceof byte[]) {
					return handleByteArray((byte[]) keyArg.key);
				} else if (keyArg.codec != null && keyArg.key != null) {
					// Other key types are encoded with the argument's own codec and decoded back
					// as a string before cutting.
					return WeaveConf.cutRedisParam(new StringCodec().decodeValue(keyArg.codec.encodeKey(keyArg.key)));
				}
			} else if (arg instanceof ValueArgument) {
				ValueArgument<K, V> valueArg = (ValueArgument<K, V>) arg;
				if (valueArg.val instanceof ByteBuffer) {
					ByteBuffer bb = (ByteBuffer) valueArg.val;
					byte[] bytes = new byte[bb.remaining()];
					bb.get(bytes);
					bb.rewind();
					return handleByteArray(bytes);
				} else if (valueArg.val instanceof byte[]) {
					return handleByteArray((byte[]) valueArg.val);
				} else if (valueArg.codec != null && valueArg.val != null) {
					return WeaveConf.cutRedisParam(new StringCodec().decodeValue(valueArg.codec.encodeValue(valueArg.val)));
				}
			} else if (arg instanceof BytesArgument) {
				BytesArgument bytesArg = (BytesArgument) arg;
				if (bytesArg.val != null) {
					return handleByteArray(bytesArg.val);
				}
			} else if (arg instanceof StringArgument) {
				return WeaveConf.cutRedisParam(((StringArgument) arg).val);
			} else if (arg instanceof ProtocolKeywordArgument) {
				// Keyword arguments, and any type not matched above, use toString.
				return arg.toString();
			} else {
				return arg.toString();
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return null;
	}
    
    private String handleByteArray(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// Bytes starting with 0xac 0xed are reported as "[Serialized]" without being read further.
		if (bytes.length >= 2 && bytes[0] == (byte) 0xac && bytes[1] == (byte) 0xed) {
			return "[Serialized]";
		}
		boolean isText = true;
		// Only the first 100 bytes are checked, so 150 bytes whose first 100 are printable count
		// as text even if later bytes are not.
		int checkLength = Math.min(bytes.length, 100);
		for (int i = 0; i < checkLength; i++) {
			// Text means printable ASCII from 0x20 to 0x7e plus tab, line feed and carriage
			// return.
			if ((bytes[i] < 0x20 || bytes[i] > 0x7e) && bytes[i] != 0x09 && bytes[i] != 0x0a && bytes[i] != 0x0d) {
				isText = false;
				break;
			}
		}
		if (isText) {
			// The String is built with the platform default charset before being cut.
			return WeaveConf.cutRedisParam(new String(bytes));
		}
		return "[Binary]";
	}
    
    @SkipLoad
	static abstract class SingularArgument {
	}
	
	@SkipLoad
	@SuppressWarnings("hiding")
	static class KeyArgument<K, V> extends SingularArgument {
		K key;
		RedisCodec<K, V> codec;
	}
	
	@SkipLoad
	@SuppressWarnings("hiding")
	static class ValueArgument<K, V> extends SingularArgument {
		V val;
		RedisCodec<K, V> codec;
	}
	
	@SkipLoad
	static class BytesArgument extends SingularArgument {
		byte[] val;

		/**
		 * Runs the target class's toString.
		 */
		@Override
		@SkipMethod
		public String toString() {
			return (String)OriginMethod.call();
		}
	}
	
	@SkipLoad
	static class ProtocolKeywordArgument extends BytesArgument {
		@Override
		@SkipMethod
		public String toString() {
			return (String)OriginMethod.call();
		}
	}
	
	@SkipLoad
	static class StringArgument extends SingularArgument {
		String val;

		@Override
		@SkipMethod
		public String toString() {
			return (String)OriginMethod.call();
		}
	}
	
	@SkipLoad
    static class IntegerArgument extends SingularArgument {
		@Override
		@SkipMethod
		public String toString() {
			return (String)OriginMethod.call();
		}
	}
	
	@SkipLoad
    static class DoubleArgument extends SingularArgument {
		@Override
		@SkipMethod
		public String toString() {
			return (String)OriginMethod.call();
		}
	}
}
