/*
 * Builds the agent's listening socket. When the static secure flag is set, it loads a key store
 * from Base64-decoded bytes, initializes key and trust manager factories from that one store,
 * initializes an SSL context and opens an SSLServerSocket on the configured port that requires
 * client authentication. Otherwise it opens a plain ServerSocket. Most steps of the secure path go
 * through private static wrappers; on first use each one links a CallSite through the bootstrap
 * method and caches it, or the LinkageError it raised, in its own slot of Linkage.cells. Call
 * setPort before createServerSocket, or the socket is opened on port 0.
 */
package ru.branora.terminal.agent.c;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerSocketFactory
{

	/**
	 * Defaults to 0 until setPort runs; a ServerSocket given port 0 binds to any free port the
	 * system picks.
	 */
	private int port;
	/**
	 * Static, so one value is shared by every instance; createServerSocket reads it on each call
	 * to choose between the TLS and plain paths.
	 */
	private static boolean secure = true;
	private static final Logger log = LoggerFactory.getLogger(Monitor.class);

	/**
	 * Returns a newly bound socket on each call. Failures in the key material are logged and
	 * wrapped in IllegalStateException; every other throwable, including checked ones such as an
	 * IOException from binding, escapes unchanged through rethrow even though none is declared.
	 */
	public final ServerSocket createServerSocket()
	{
		try
		{
			final ServerSocket result;
			if (secure)
			{
				try
				{
					SSLServerSocket sslSocket;

					// The same char array is later handed to initKeyManagerFactory, so the
					// password that loads the store must also unlock its keys.
					final char[] password = (char[]) getPassword(e$e.r(""));
					final KeyStore keyStore = getKeyStore(e$e.r(""));

					// The stored key material is Base64 text; it is decoded to binary here and
					// read through an in-memory stream.
					final byte[] keyBytes = Base64.decodeBase64(
							(byte[]) getKeyBytes(e$e.r("")));
					final InputStream inputStream = new ByteArrayInputStream(
							keyBytes);

					// The loaded store feeds both factories below, so this step must come before
					// either of them is initialized.
					loadKeyStore(keyStore, inputStream, password);

					final KeyManagerFactory keyManagerFactory = getKeyManagerFactory(
							e$e.r(""));
					initKeyManagerFactory(keyManagerFactory, keyStore, password);

					final TrustManagerFactory trustManagerFactory = getTrustManagerFactory(
							e$e.r(""));
					// The trust factory gets the same keyStore as the key factory, so one store
					// supplies both this side's keys and the material used to check peers.
					initTrustManagerFactory(trustManagerFactory, keyStore);

					final SSLContext context = getSslContext(e$e.r(""));
					final KeyManager[] keyManagers = (KeyManager[]) getKeyManagers(
							keyManagerFactory);
					final TrustManager[] trustManagers = (TrustManager[]) getTrustManagers(
							trustManagerFactory);
					// The context must be initialized with both manager arrays before its server
					// socket factory is taken on the next step.
					initSslContext(context, keyManagers, trustManagers, null);

					// The cast holds because the factory is an SSLServerSocketFactory; the socket
					// is bound to port here, before the log line and the client-auth setting.
					sslSocket = (SSLServerSocket) newServerSocket(
							getServerSocketFactory(context), port);

					log.debug(e$e.r(""),
							boxPort(port));
					// Set on the listening socket before it is returned, so it applies to every
					// connection later accepted from it.
					setNeedClientAuth(sslSocket, true);
					result = sslSocket;
				}
				catch (final CertificateException | KeyStoreException e)
				{
					log.error(e$e.r(""),
							e);
					throw new IllegalStateException(e);
				}
				catch (final SecurityException | NoSuchAlgorithmException | UnrecoverableKeyException e)
				{
					log.error(e$e.r(""),
							e);
					throw new IllegalStateException(e);
				}
				catch (final KeyManagementException e)
				{
					log.error(e$e.r(""),
							e);
					throw new IllegalStateException(e);
				}
			}
			else
			{
				// No TLS, no key store and no client authentication on this path.
				result = new ServerSocket(port);
			}
			return result;
		}
		catch (final Throwable throwable)
		{
			// rethrow never returns; the throw keyword only satisfies the compiler's
			// definite-return rule.
			throw rethrow(throwable);
		}
	}

	/**
	 * No range check; the value only affects sockets created by later createServerSocket calls.
	 */
	public final void setPort(final int newPort)
	{
		port = newPort;
	}

	/**
	 * Bootstrap for the call sites below: decodes the owner class, member
	 * name and descriptor from the encoded info and links the target.
	 */
	private static Object bootstrap(final Object lookup,
			final Object name,
			final Object type,
			final Object info)
	{
		char[] chars = null;
		int flags = 0;
		int value = 0;
		Object callSite = null;
		boolean initialized = false;
		Exception failure = null;
		// initialized is set true on entry to the try, so the loop body runs once; any exception
		// ends the loop and falls through to BootstrapMethodError.
		while (!initialized)
		{
			try
			{
				initialized = true;

				Class owner;
				MethodHandle methodHandle;
				final int[] keys = new int[4];

				int i0 = 0, i1 = 0, i2 = 0, i3 = 0;
				boolean finishedNameToCharsConversion = false;
				Exception e = null;
				char[] nameChars;
				// First tries name as a char array; if that cast fails, the second pass treats it
				// as a String and copies its chars.
				while (true)
				{
					if (finishedNameToCharsConversion)
					{
						final Exception lastFailure = e;
						nameChars = ((String) name).toCharArray();
						break;
					}
					try
					{
						finishedNameToCharsConversion = true;
						nameChars = (char[]) name;
						break;
					}
					catch (final Exception castFailure)
					{
						e = castFailure;
					}
				}

				// Packs the first eight chars of the name into four ints, the higher-indexed char
				// in the high half; for example chars 0x61 and 0x62 give keys[0] = 0x00620061. A
				// name shorter than eight chars throws here and the bootstrap fails.
				keys[0] = nameChars[1] << 16 | nameChars[0];
				keys[1] = nameChars[3] << 16 | nameChars[2];
				keys[2] = nameChars[5] << 16 | nameChars[4];
				keys[3] = nameChars[7] << 16 | nameChars[6];

				boolean finishedInfoToCharsConversion = false;
				Exception e2 = null;
				char[] infoChars;
				// Same two-pass conversion as for name. A String input yields a private copy, but
				// a char array input is decoded in place, so the caller's array is overwritten.
				while (true)
				{
					if (finishedInfoToCharsConversion)
					{
						final Exception lastFailure = e2;
						infoChars = ((String) info).toCharArray();
						break;
					}
					try
					{
						finishedInfoToCharsConversion = true;
						infoChars = (char[]) info;
						break;
					}
					catch (final Exception castFailure)
					{
						e2 = castFailure;
					}
				}

				// Decodes infoChars in place: at the start of each block of eight chars, 48 rounds
				// mix the four state ints with the keys. Each char is then XORed with 16 bits of
				// one state word: the high halves of i0 and i2 at even positions, and the low
				// halves of i1 and i3 at odd ones. The state carries across blocks, so chars must
				// be processed in order from index 0.
				final int length = infoChars.length;
				for (int i = 0; i < length; i++)
				{
					if (i % 8 == 0)
					{
						for (int j = 0; j <= 47; j++)
						{
							final int key = keys[j % 4];

							i1 += i0 + (i0 << 6 ^ i0 >> 8) + (key + j);
							i0 += i1 + (i1 << 6 ^ i1 >> 8) + (key + j);
							i3 += i2 + (i2 << 6 ^ i2 >> 8) + (key + j);
							i2 += i3 + (i3 << 6 ^ i3 >> 8) + (key + j);
						}
					}

					switch (i % 8)
					{
						case 0:
							infoChars[i] = (char) (i0 >> 16 ^ infoChars[i]);
							break;
						case 1:
							infoChars[i] = (char) (i1 ^ infoChars[i]);
							break;
						case 2:
							infoChars[i] = (char) (i2 >> 16 ^ infoChars[i]);
							break;
						case 3:
							infoChars[i] = (char) (i3 ^ infoChars[i]);
							break;
						case 4:
							infoChars[i] = (char) (i0 >> 16 ^ infoChars[i]);
							break;
						case 5:
							infoChars[i] = (char) (i1 ^ infoChars[i]);
							break;
						case 6:
							infoChars[i] = (char) (i2 >> 16 ^ infoChars[i]);
							break;
						case 7:
							infoChars[i] = (char) (i3 ^ infoChars[i]);
							break;
					}
				}

				// Decoded layout: char 1 holds the owner name length L and the owner name starts
				// at index 2. The char at L+2 holds the member name length N, the name follows
				// from L+3, and the descriptor runs from L+N+3 to the end. For example, with L=3
				// and N=4, the owner is at 2-4, N is at 5, the name is at 6-9 and the descriptor
				// starts at 10.
				owner = Class.forName(new String(infoChars,
						2,
						infoChars[1]));

				// The first decoded char picks the lookup kind: 184 gives a static lookup, and any
				// other value a virtual one whose receiver becomes the first parameter.
				switch (infoChars[0])
				{
					default:
						methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(owner,
								new String(infoChars,
										infoChars[1] + 2 + 1,
										infoChars[infoChars[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(infoChars,
												infoChars[1]
														+ infoChars[infoChars[1]
																+ 2]
														+ 2 + 1,
												infoChars.length - (infoChars[1]
														+ infoChars[infoChars[1]
																+ 2]
														+ 2 + 1)),
										ServerSocketFactory.class.getClassLoader()));
						break;
					case 184:
						methodHandle = ((MethodHandles.Lookup) lookup).findStatic(owner,
								new String(infoChars,
										infoChars[1] + 2 + 1,
										infoChars[infoChars[1] + 2]),
								MethodType.fromMethodDescriptorString(
										new String(infoChars,
												infoChars[1]
														+ infoChars[infoChars[1]
																+ 2]
														+ 2 + 1,
												infoChars.length - (infoChars[1]
														+ infoChars[infoChars[1]
																+ 2]
														+ 2 + 1)),
										ServerSocketFactory.class.getClassLoader()));
						break;
				}

				// asType adapts the found handle to the call site's requested shape, such as
				// Object parameters. A ConstantCallSite keeps that target for good, and
				// bootstrapSite then checks the target type against the request.
				return new ConstantCallSite(methodHandle.asType((MethodType) type));
			}
			catch (final Exception ex)
			{
				failure = ex;
			}
		}
		final Exception ex2 = failure;
		throw new BootstrapMethodError();
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable throwable)
			throws T
	{
		// The unchecked cast is erased at runtime, so the original throwable is thrown as is
		// without a throws clause.
		throw (T) throwable;
	}

	/**
	 * The pattern shared by the wrappers, here on slot 0: if the slot is empty, link a call site
	 * of the (Object)Object shape and store it. If linking throws LinkageError, store the error so
	 * every later call rethrows it instead of retrying.
	 */
	private static Object getPassword(final Object data)
	{
		Linkage cs = Linkage.cells.get(0);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(0,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToObjectType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(0,
						null,
						le);
			}
		}
		try
		{
			// invokeExact needs the static call types to match the target exactly; here that is
			// one Object argument and an Object result, which is why no cast appears.
			return ((CallSite) cs.get()).getTarget()
					.invokeExact(data);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Slot 1 holds a MethodHandle to this class's static bootstrap rather than a CallSite; every
	 * other slot links through it, so a failure cached here makes all of them fail.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage cs = Linkage.cells.get(1);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(1,
						MethodHandles.lookup()
								.findStatic(ServerSocketFactory.class,
										"",
										bootstrapType()),
						null);
			}
			catch (final ReflectiveOperationException roe)
			{
				// Reflective failures are turned into LinkageError so the slot always caches an
				// error of the type that get throws.
				cs = Linkage.keep(1,
						null,
						Linkage.toLinkageError(roe));
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(1,
						null,
						le);
			}
		}
		return (MethodHandle) cs.get();
	}

	/**
	 * Four Object parameters and an Object result, matching the signature of bootstrap.
	 */
	private static MethodType bootstrapType()
	{
		final Class<?>[] paramTypes = new Class<?>[4];
		paramTypes[0] = Object.class;
		paramTypes[1] = Object.class;
		paramTypes[2] = Object.class;
		paramTypes[3] = Object.class;
		return MethodType.methodType(Object.class,
				paramTypes);
	}

	/**
	 * Shape for the one-argument wrappers whose callers cast the result themselves.
	 */
	private static MethodType objectToObjectType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Object.class;
		return MethodType.methodType(Object.class,
				paramTypes);
	}

	/**
	 * Slot 2. The KeyStore cast inside the invokeExact expression sets the call's static return
	 * type, which must equal the KeyStore return in objectToKeyStoreType.
	 */
	private static KeyStore getKeyStore(final Object arg)
			throws KeyStoreException
	{
		Linkage cs = Linkage.cells.get(2);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(2,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToKeyStoreType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(2,
						null,
						le);
			}
		}
		try
		{
			return (KeyStore) ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectToKeyStoreType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Object.class;
		return MethodType.methodType(KeyStore.class,
				paramTypes);
	}

	/**
	 * Slot 3; the caller casts the result to byte[] before Base64 decoding.
	 */
	private static Object getKeyBytes(final Object arg)
	{
		Linkage cs = Linkage.cells.get(3);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(3,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToObjectType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(3,
						null,
						le);
			}
		}
		try
		{
			return ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Slot 4. invokeExact written as a statement has a void return, matching the Void.TYPE in
	 * objectObjectCharsToVoidType.
	 */
	private static void loadKeyStore(final Object arg,
			final Object arg2,
			final char[] arg3)
			throws NoSuchAlgorithmException, CertificateException
	{
		Linkage cs = Linkage.cells.get(4);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(4,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectObjectCharsToVoidType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(4,
						null,
						le);
			}
		}
		try
		{
			((CallSite) cs.get()).getTarget()
					.invokeExact(arg,
							arg2,
							arg3);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Shared by slots 4 and 5. The char[] parameter stays typed so the password array matches
	 * exactly.
	 */
	private static MethodType objectObjectCharsToVoidType()
	{
		final Class<?>[] paramTypes = new Class<?>[3];
		paramTypes[0] = Object.class;
		paramTypes[1] = Object.class;
		paramTypes[2] = char[].class;
		return MethodType.methodType(Void.TYPE,
				paramTypes);
	}

	/**
	 * Slot 5, with the same shape as slot 4.
	 */
	private static void initKeyManagerFactory(final Object arg,
			final Object arg2,
			final char[] arg3)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Linkage cs = Linkage.cells.get(5);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(5,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectObjectCharsToVoidType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(5,
						null,
						le);
			}
		}
		try
		{
			((CallSite) cs.get()).getTarget()
					.invokeExact(arg,
							arg2,
							arg3);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Slot 6.
	 */
	private static KeyManagerFactory getKeyManagerFactory(final Object arg)
			throws NoSuchAlgorithmException
	{
		Linkage cs = Linkage.cells.get(6);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(6,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToKeyManagerFactoryType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(6,
						null,
						le);
			}
		}
		try
		{
			return (KeyManagerFactory) ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectToKeyManagerFactoryType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Object.class;
		return MethodType.methodType(KeyManagerFactory.class,
				paramTypes);
	}

	/**
	 * Slot 7; two Object arguments and a void return.
	 */
	private static void initTrustManagerFactory(final Object arg,
			final Object arg2)
			throws KeyStoreException
	{
		Linkage cs = Linkage.cells.get(7);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(7,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectObjectToVoidType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(7,
						null,
						le);
			}
		}
		try
		{
			((CallSite) cs.get()).getTarget()
					.invokeExact(arg,
							arg2);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectObjectToVoidType()
	{
		final Class<?>[] paramTypes = new Class<?>[2];
		paramTypes[0] = Object.class;
		paramTypes[1] = Object.class;
		return MethodType.methodType(Void.TYPE,
				paramTypes);
	}

	/**
	 * Slot 8.
	 */
	private static TrustManagerFactory getTrustManagerFactory(final Object arg)
			throws NoSuchAlgorithmException
	{
		Linkage cs = Linkage.cells.get(8);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(8,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToTrustManagerFactoryType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(8,
						null,
						le);
			}
		}
		try
		{
			return (TrustManagerFactory) ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectToTrustManagerFactoryType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Object.class;
		return MethodType.methodType(TrustManagerFactory.class,
				paramTypes);
	}

	/**
	 * Slot 9. The typed KeyManager[] and TrustManager[] parameters must match initSslContextType
	 * exactly, or invokeExact throws WrongMethodTypeException.
	 */
	private static void initSslContext(final Object arg,
			final KeyManager[] arg2,
			final TrustManager[] arg3,
			final Object arg4)
			throws KeyManagementException
	{
		Linkage cs = Linkage.cells.get(9);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(9,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								initSslContextType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(9,
						null,
						le);
			}
		}
		try
		{
			((CallSite) cs.get()).getTarget()
					.invokeExact(arg,
							arg2,
							arg3,
							arg4);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType initSslContextType()
	{
		final Class<?>[] paramTypes = new Class<?>[4];
		paramTypes[0] = Object.class;
		paramTypes[1] = KeyManager[].class;
		paramTypes[2] = TrustManager[].class;
		paramTypes[3] = Object.class;
		return MethodType.methodType(Void.TYPE,
				paramTypes);
	}

	/**
	 * Slot 10.
	 */
	private static SSLContext getSslContext(final Object arg)
			throws NoSuchAlgorithmException
	{
		Linkage cs = Linkage.cells.get(10);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(10,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToSslContextType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(10,
						null,
						le);
			}
		}
		try
		{
			return (SSLContext) ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectToSslContextType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Object.class;
		return MethodType.methodType(SSLContext.class,
				paramTypes);
	}

	/**
	 * Slot 11; the caller casts the result to KeyManager[].
	 */
	private static Object getKeyManagers(final Object arg)
	{
		Linkage cs = Linkage.cells.get(11);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(11,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToObjectType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(11,
						null,
						le);
			}
		}
		try
		{
			return ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Slot 12; the caller casts the result to TrustManager[].
	 */
	private static Object getTrustManagers(final Object arg)
	{
		Linkage cs = Linkage.cells.get(12);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(12,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToObjectType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(12,
						null,
						le);
			}
		}
		try
		{
			return ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	/**
	 * Slot 13. The port stays a primitive int to match the Integer.TYPE parameter.
	 */
	private static ServerSocket newServerSocket(final Object arg,
			final int arg2)
	{
		Linkage cs = Linkage.cells.get(13);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(13,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectIntToServerSocketType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(13,
						null,
						le);
			}
		}
		try
		{
			return (ServerSocket) ((CallSite) cs.get()).getTarget()
					.invokeExact(arg,
							arg2);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectIntToServerSocketType()
	{
		final Class<?>[] paramTypes = new Class<?>[2];
		paramTypes[0] = Object.class;
		paramTypes[1] = Integer.TYPE;
		return MethodType.methodType(ServerSocket.class,
				paramTypes);
	}

	/**
	 * Slot 14.
	 */
	private static SSLServerSocketFactory getServerSocketFactory(final Object arg)
	{
		Linkage cs = Linkage.cells.get(14);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(14,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectToServerSocketFactoryType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(14,
						null,
						le);
			}
		}
		try
		{
			return (SSLServerSocketFactory) ((CallSite) cs.get()).getTarget()
					.invokeExact(arg);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectToServerSocketFactoryType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Object.class;
		return MethodType.methodType(SSLServerSocketFactory.class,
				paramTypes);
	}

	/**
	 * Slot 15; turns the port into an Integer for the debug log call.
	 */
	private static Integer boxPort(final int port)
	{
		Linkage cs = Linkage.cells.get(15);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(15,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								intToIntegerType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(15,
						null,
						le);
			}
		}
		try
		{
			return (Integer) ((CallSite) cs.get()).getTarget()
					.invokeExact(port);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType intToIntegerType()
	{
		final Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] = Integer.TYPE;
		return MethodType.methodType(Integer.class,
				paramTypes);
	}

	/**
	 * Slot 16; the boolean stays primitive to match Boolean.TYPE.
	 */
	private static void setNeedClientAuth(final Object arg,
			final boolean arg2)
	{
		Linkage cs = Linkage.cells.get(16);
		if (cs == null)
		{
			try
			{
				cs = Linkage.keep(16,
						Linkage.bootstrapSite(bootstrapHandle(),
								MethodHandles.lookup(),
								"",
								objectBooleanToVoidType(),
								""),
						null);
			}
			catch (final LinkageError le)
			{
				cs = Linkage.keep(16,
						null,
						le);
			}
		}
		try
		{
			((CallSite) cs.get()).getTarget()
					.invokeExact(arg,
							arg2);
		}
		catch (final Throwable throwable)
		{
			throw Linkage.rethrow(throwable);
		}
	}

	private static MethodType objectBooleanToVoidType()
	{
		final Class<?>[] paramTypes = new Class<?>[2];
		paramTypes[0] = Object.class;
		paramTypes[1] = Boolean.TYPE;
		return MethodType.methodType(Void.TYPE,
				paramTypes);
	}

	/**
	 * One immutable record per slot, holding either the linked value or the LinkageError that
	 * linking raised.
	 */
	private static final class Linkage
	{

		/**
		 * Seventeen slots, indices 0 to 16, one for each wrapper; static, so the links are shared
		 * by all instances and threads.
		 */
		static final AtomicReferenceArray<ServerSocketFactory.Linkage> cells = new AtomicReferenceArray<>(17);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static ServerSocketFactory.Linkage keep(final int index,
				final Object value,
				final LinkageError error)
		{
			// compareAndSet installs the record only if the slot is still empty. If another thread
			// got there first, its record is kept and returned, so every caller sees one value per
			// slot and the losing thread's result is dropped.
			cells.compareAndSet(index,
					null,
					new ServerSocketFactory.Linkage(value,
							error));
			return cells.get(index);
		}

		/**
		 * Throws the cached error on every call, so a slot that failed to link is never retried.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * args holds the lookup, name, MethodType and info passed to bsm, so args[2] is the
		 * requested type. The result must be a CallSite whose target type equals it exactly.
		 */
		static Object bootstrapSite(final MethodHandle bsm,
				final Object... args)
		{
			try
			{
				final Object result = bsm.invokeWithArguments(args);
				if (!(result instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget()
						.type()
						.equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (final Error er)
			{
				// Errors pass through unchanged, and other throwables become BootstrapMethodError,
				// which is a LinkageError, so the wrappers' catch blocks cache every failure.
				throw er;
			}
			catch (final Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static Object bootstrapConstant(final MethodHandle bsm,
				final Object... args)
		{
			try
			{
				if (bsm.type()
						.parameterCount() < 2
						|| bsm.type()
								.parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bsm.invokeWithArguments(args));
			}
			catch (final Error e)
			{
				throw e;
			}
			catch (final Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Uses the cause directly when it is already a LinkageError. Otherwise it maps
		 * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError toLinkageError(final ReflectiveOperationException roe)
		{
			if (roe.getCause() instanceof LinkageError)
			{
				return (LinkageError) roe.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(roe.getMessage());
			}
			if (roe instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(roe.getMessage());
			}
			if (roe instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(roe.getMessage());
			}
			// The cause is the original cause when there is one, otherwise the reflective
			// exception itself.
			error.initCause((roe.getCause() == null) ? roe : roe.getCause());
			return error;
		}

		/**
		 * Same erased-cast rethrow as the outer class's, used by the wrappers so undeclared
		 * checked exceptions from targets propagate unchanged.
		 */
		static <T extends Throwable> RuntimeException rethrow(final Throwable throwable)
				throws T
		{
			throw (T) throwable;
		}
	}
}
