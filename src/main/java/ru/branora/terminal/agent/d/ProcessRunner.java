/*
 * Runs an external command given as an argument list, waits up to a time limit, and returns its
 * exit code. It logs the command, its standard output and, on a nonzero exit, its standard error.
 * Every call into the process API in run goes through a private helper. Each helper links a call
 * site once through the bootstrap method CO, caches that site or its linkage error in its own slot
 * of Linkage.cells, then invokes the site's target. All helpers share the bootstrap handle cached
 * in slot 1.
 */
package ru.branora.terminal.agent.d;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner {

    private static final Logger log = LoggerFactory.getLogger(ProcessRunner.class);

    /**
     * Uses a 30-second limit. Returns the exit code, or -1 when the command timed out or the wait
     * was interrupted.
     */
    public static int run(final List list) throws IOException {
        return run(list, 30);
    }

    private static int run(final List list, final int timeoutSeconds) throws IOException {
        final Process process = startProcess(new ProcessBuilder(list));
        // Both output streams are drained on their own threads while waiting, so a child that
        // fills a pipe buffer cannot stall before exiting and run into the timeout.
        final FutureTask<String> stdout = new FutureTask<>(() -> IOUtils.toString(stdoutStream(process), c$b.J("")));
        final FutureTask<String> stderr = new FutureTask<>(() -> IOUtils.toString(stderrStream(process), c$b.J("")));
        new Thread(stdout).start();
        new Thread(stderr).start();
        // Stays -1 unless the wait reports that the process finished within the limit.
        int result = -1;
        try {
            if (waitFor(process, timeoutSeconds, TimeUnit.SECONDS)) {
                result = exitValueOf(process);
                log.debug(c$b.J(""), StringUtils.join(list, c$b.J("")), boxExitCode(result));
                // get blocks until the reader thread has read stdout to end of stream; a failed
                // read surfaces here as ExecutionException.
                log.info(c$b.J(""), stdout.get());
                // stderr is only collected and logged for a nonzero exit; on success its reader
                // finishes unobserved.
                if (result != 0) {
                    log.error(c$b.J(""), stderr.get());
                }
            } else {
                log.error(c$b.J(""), StringUtils.join(list, c$b.J("")), boxTimeout(timeoutSeconds));
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag for callers. The returned value is whatever was set so
            // far: -1 if interrupted while waiting, or the exit code if interrupted while reading
            // output.
            Thread.currentThread().interrupt();
            log.error(c$b.J(""), e);
        } catch (final ExecutionException e) {
            // Rethrows the cause of a failed stream read as this method's checked exception.
            throw new IOException(e.getCause());
        } finally {
            // Runs on every path, so a child still alive after a timeout or interrupt is killed
            // rather than left running.
            process.destroyForcibly();
        }
        return result;
    }

    // Bootstrap for the call sites below: the target's owner class, name and descriptor
    // are decoded from the extra argument, keyed by the first eight chars of the site name.
    private static Object CO(Object lookup, Object name, Object type, Object data) {
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] key = new int[4];
            char[] nameChars;
            try {
                nameChars = (char[]) name;
            } catch (ClassCastException e) {
                nameChars = ((String) name).toCharArray();
            }
            // Packs the first eight chars of the site name into four 32-bit key words, with the
            // odd-indexed char in the high half. A name shorter than eight chars throws here and
            // ends as BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars;
            try {
                chars = (char[]) data;
            } catch (ClassCastException e) {
                chars = ((String) data).toCharArray();
            }
            // Transforms data in place. At the start of each block of eight chars, the four state
            // words advance through 48 mixing rounds, carrying over from the previous block. Each
            // char in the block is then XORed with one state word, taken either shifted right by
            // 16 or as is, chosen by its position.
            for (int index = 0; index < chars.length; index++) {
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (state0 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (state1 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (state2 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (state3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
            // Layout of the result: chars[0] picks the lookup kind, chars[1] is the owner name
            // length, the owner name starts at 2, the next char is the method name length, and the
            // descriptor fills the rest. For example, owner length 5 and name length 3 put the
            // name at 8 to 10 and start the descriptor at 11.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            String methodName = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
            int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
            // Classes named in the descriptor are resolved through this class's loader.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    ProcessRunner.class.getClassLoader());
            MethodHandle handle;
            switch (chars[0]) {
                // invokestatic opcode
                case 184:
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
                    break;
                // Any other kind char means a virtual lookup, whose handle takes the receiver as
                // its first parameter.
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
                    break;
            }
            // asType adapts the handle to the exact type requested by the site, such as an Object
            // receiver. A ConstantCallSite means the target never changes after linking.
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception e) {
            // Any failure, including a short name, a bad length or an unknown class, becomes a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Slot 0: links a site of type (Object)Process and calls it with the ProcessBuilder from run.
     */
    private static Process startProcess(Object v) {
		Process parm = null;
		Linkage cs = null;
		String name = "";
		int id = 0;
		try {
			// A stored failure is rethrown by get on every later call, so linking is attempted at
			// most once per slot that stores an entry.
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, startType(), ""), null);
			}
		} catch (LinkageError e) {
			// A LinkageError raised while linking is cached in place of a site.
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			// invokeExact needs the static types to match the site type exactly, hence the cast of
			// the argument to Object and of the result to Process.
			parm = (Process)((CallSite)cs.get()).getTarget().invokeExact((Object)v);
		} catch(Throwable e) {
			// pass rethrows the throwable unchanged, checked or not, without wrapping it.
			throw Linkage.pass(e);
		} 
		
		return parm;
	}
	
	/**
	 * Slot 1 caches a handle to a static method of this class of bootstrapType, which each other
	 * helper passes to Linkage.site as its bootstrap.
	 */
	private static MethodHandle bootstrapHandle() {
		MethodHandle parm = null;
		Linkage cs;
		String name = "";
		int id = 1;
		try {
			
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, MethodHandles.lookup().findStatic(ProcessRunner.class, name, bootstrapType()), null);
			}
			
		} catch (ReflectiveOperationException e) {
			// Reflective lookup failures are turned into LinkageError so they can be cached like
			// other linkage errors.
			cs = Linkage.keep(id, null, Linkage.failure(e));
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (MethodHandle)cs.get();
		} catch(Throwable e) {
			throw Linkage.pass(e);
		}
		
		return parm;
	}
    
    /**
     * Four Object parameters and an Object result, matching CO's signature.
     */
    private static MethodType bootstrapType() {
		Class<?>[] parms = new Class<?>[4];
		parms[0] = Object.class;
		parms[1] = Object.class;
		parms[2] = Object.class;
		parms[3] = Object.class;
		
		return MethodType.methodType(Object.class, parms);
	}
	
	private static MethodType startType() {
		Class<?>[] parms = new Class<?>[1];
		parms[0] = Object.class;
		
		return MethodType.methodType(Process.class, parms);
	}
	
	/**
	 * Slot 2: takes the process, the timeout and its unit. The long stays primitive in waitType so
	 * invokeExact matches without boxing.
	 */
	private static boolean waitFor(Object v0, long v1, Object v2) throws InterruptedException {
		boolean parm = false;
		Linkage cs = null;
		String name = "";
		int id = 2;
		try {
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, waitType(), ""), null);
			}
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (boolean)((CallSite)cs.get()).getTarget().invokeExact(v0, (long)v1, (Object)v2);
		} catch(Throwable e) {
			throw Linkage.pass(e);
		} 
		
		return parm;
	}
	
	private static MethodType waitType() {
		Class<?>[] parms = new Class<?>[3];
		parms[0] = Object.class;
		parms[1] = long.class;
		parms[2] = Object.class;
		
		return MethodType.methodType(boolean.class, parms);
	}
	
	/**
	 * Slot 3: takes the process and returns an int.
	 */
	private static int exitValueOf(Object v) {
		int parm = 0;
		Linkage cs = null;
		String name = "";
		int id = 3;
		try {
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, exitValueType(), ""), null);
			}
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (int)((CallSite)cs.get()).getTarget().invokeExact(v);
		} catch(Throwable e) {
			throw Linkage.pass(e);
		} 
		
		return parm;
	}
	
	private static MethodType exitValueType() {
		Class<?>[] parms = new Class<?>[1];
		parms[0] = Object.class;
		
		return MethodType.methodType(int.class, parms);
	}
	
	/**
	 * Slot 4: turns the exit code into an Integer for the log call's object arguments.
	 */
	private static Integer boxExitCode(int v) {
		Object parm = null;
		Linkage cs = null;
		String name = "";
		int id = 4;
		try {
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, intBoxType(), ""), null);
			}
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (Integer)((CallSite)cs.get()).getTarget().invokeExact((int)v);
		} catch(Throwable e) {
			throw Linkage.pass(e);
		} 
		
		return (Integer)parm;
	}
	
	private static MethodType intBoxType() {
		Class<?>[] parms = new Class<?>[1];
		parms[0] = int.class;
		
		return MethodType.methodType(Integer.class, parms);
	}
	
	/**
	 * Slot 5: takes the process and returns the stream that the stdout reader thread drains.
	 */
	private static InputStream stdoutStream(Object v) {
		Object parm = null;
		Linkage cs = null;
		String name = "";
		int id = 5;
		try {
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, streamType(), ""), null);
			}
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (InputStream)((CallSite)cs.get()).getTarget().invokeExact(v);
		} catch(Throwable e) {
			throw Linkage.pass(e);
		} 
		
		return (InputStream)parm;
	}
	
	private static MethodType streamType() {
		Class<?>[] parms = new Class<?>[1];
		parms[0] = Object.class;
		
		return MethodType.methodType(InputStream.class, parms);
	}
	
	/**
	 * Slot 6 has the same type as slot 5 but its own slot, so it links a separate call site.
	 */
	private static InputStream stderrStream(Object v) {
		Object parm = null;
		Linkage cs = null;
		String name = "";
		int id = 6;
		try {
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, streamType(), ""), null);
			}
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (InputStream)((CallSite)cs.get()).getTarget().invokeExact(v);
		} catch(Throwable e) {
			throw Linkage.pass(e);
		} 
		
		return (InputStream)parm;
	}
	
	/**
	 * Slot 7 shares intBoxType with slot 4 and boxes the timeout seconds for the log message.
	 */
	private static Integer boxTimeout(int v) {
		Object parm = null;
		Linkage cs = null;
		String name = "";
		int id = 7;
		try {
			if ((cs = Linkage.cells.get(id)) == null) {
				cs = Linkage.keep(id, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), name, intBoxType(), ""), null);
			}
		} catch (LinkageError e) {
			cs = Linkage.keep(id, null, e);
		}
		
		try {
			parm = (Integer)((CallSite)cs.get()).getTarget().invokeExact((int)v);
		} catch(Throwable e) {
			throw Linkage.pass(e);
		} 
		
		return (Integer)parm;
	}
	
	// Lazily linked call site or handle per slot, remembering a linkage failure as well.
	private final static class Linkage {
		
		/**
		 * Eight slots, one per id 0 to 7 used by the helpers above. A slot, once set, is never
		 * replaced.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);
		
		final Object value;
		/**
		 * Only one of value and error is set by the callers above; get checks error first.
		 */
		final LinkageError error;
		
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage keep(int id, Object value, LinkageError error) {
			Linkage cs = new Linkage(value, error);
			// compareAndSet lets only the first entry stored for an id win. Concurrent callers all
			// return that stored entry, which may not be the one they built.
			Linkage.cells.compareAndSet(id, null, cs);
			return Linkage.cells.get(id);
		}
		
		Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * The arguments are lookup, name, type and data in the bootstrap's order. The result must
         * be a CallSite whose target type equals the requested type at index 2.
         */
        static Object site(MethodHandle target, Object... v0parms) {
			CallSite cs = null;
			Object parm = null;

			try {
				parm = target.invokeWithArguments(v0parms);

				if (!(parm instanceof CallSite))
					throw new ClassCastException();
				cs = (CallSite)parm;

				if (!cs.getTarget().type().equals(v0parms[2]))
					throw new WrongMethodTypeException();
			} catch (Error e) {
				// Errors pass through unchanged; any other throwable is wrapped in
				// BootstrapMethodError.
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}

			return parm;
		}
		
		static Object constant(MethodHandle target, Object... v0parms) {
			Object parm = null;

			try {
				// Requires a bootstrap taking a Lookup first and at least two parameters. Its
				// result passes through identity on the class at index 2, which casts it to that
				// class.
				if (target.type().parameterCount() < 2 || !(target.type().parameterType(0).equals(MethodHandles.Lookup.class)))
					throw new BootstrapMethodError();

				parm = MethodHandles.identity((Class<?>)v0parms[2]).invoke(target.invokeWithArguments(v0parms));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}

			return parm;
		}
		
		static LinkageError failure(ReflectiveOperationException e) {
			LinkageError le;

			// A cause that is already a LinkageError is reused as is. Otherwise IllegalAccess,
			// NoSuchMethod and NoSuchField map to their matching Error types, and anything else
			// maps to IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				le = (LinkageError)e.getCause();
			} else {
				le = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) {
					le = new IllegalAccessError(e.getMessage());
				}
				if (e instanceof NoSuchMethodException) {
					le = new NoSuchMethodError(e.getMessage());
				}
				if (e instanceof NoSuchFieldException) {
					le = new NoSuchFieldError(e.getMessage());
				}
				// The new error's cause is the exception's own cause if it has one, else the
				// exception itself.
				if (e.getCause() == null) {
					le.initCause(e);
				} else {
					le.initCause(e.getCause());
				}
			}

			return le;
		}
		
		/**
		 * The unchecked cast is erased, so e is thrown as is, even when checked. The declared
		 * return type lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T)e;
		}
		
	}
	
}
