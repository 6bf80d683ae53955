/*
 * Moves data between a local and a remote store held by the Sync superclass, in two directions.
 * importData requires the two headers to hold the same nonzero value. It then runs syncEntries,
 * syncFiles, copyEntries and copyRecords in that order, and finally calls a with 0 on the local
 * header, throwing IllegalStateException whenever a check or that last call fails. exportData
 * requires two listings from the remote side to be empty, pushes index items and records either in
 * full or only the pending ones depending on a local header value, and then writes a header value
 * to the remote side and, when that local value is not positive, to the local side too. Many calls
 * go through small static helpers that each link one call site lazily, cache it in a slot of
 * Linkage.cells and invoke it with an exact type; Nc is the bootstrap that builds those sites.
 */
package ru.branora.terminal.agent.a;

import es.programador.transport.e;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.List;

/**
 * Final subclass of Sync overriding importData and exportData; local, remote and log come from
 * Sync. copyEntries and copyRecords are the only instance helpers, and the remaining private
 * methods are static and work only on the stores passed to them.
 */
public final class StampedSync extends Sync {

    @Override
    public final void importData() {
        // The two i() values, remote first, fill the first debug message; they are only logged,
        // never compared.
        log.debug(c$a.w(""), this.remote.i(), this.local.i());
        log.debug(c$a.w(""));
        // srcHeader comes from local and dstHeader from remote, the same naming exportData uses,
        // so in this method the src side is the one that receives data.
        final es.programador.transport.c srcHeader = this.local.g();
        final es.programador.transport.c dstHeader = this.remote.g();
        // Each side's value is read with b and a key from c$a.w; the two results decide below
        // whether the import may run at all.
        final long srcFlags = srcHeader.b(c$a.w(""));
        final long dstFlags = dstHeader.b(c$a.w(""));
        log.debug(c$a.w(""), longToLong0(srcFlags), longToLong1(dstFlags));
        // The mismatch check comes first: local 5 and remote 7 fail here before the zero check is
        // reached, and nothing has been changed yet.
        if (srcFlags != dstFlags) {
            log.warn(c$a.w(""));
            log.warn(c$a.w(""));
            throw new IllegalStateException(c$a.w(""));
        }
        // Reached only with equal values, so a zero here means both sides hold 0; that case is
        // also refused before any data moves.
        if (srcFlags == 0L) {
            log.warn(c$a.w(""));
            log.warn(c$a.w(""));
            throw new IllegalStateException(c$a.w(""));
        }
        log.debug(c$a.w(""));
        log.debug(c$a.w(""));
        log.debug(c$a.w(""));
        // The local and remote d() objects and the remote f() object are taken once and shared by
        // the two static passes below, so both passes see the same instances.
        final e srcIndex = this.local.d();
        final e dstIndex = this.remote.d();
        final es.programador.transport.d dstEntry = this.remote.f();
        // The order is fixed: the two index passes, then copyEntries, then copyRecords; an
        // IllegalStateException from any pass ends the import before the later ones and before the
        // final header call.
        syncEntries(srcIndex, dstIndex);
        syncFiles(srcIndex, dstEntry);
        log.debug(c$a.w(""));
        log.debug(c$a.w(""));
        this.copyEntries();
        log.debug(c$a.w(""));
        log.debug(c$a.w(""));
        this.copyRecords();
        log.debug(c$a.w(""));
        log.debug(c$a.w(""));
        // The header is fetched again and a(0L, key) is called on it; only a true result lets the
        // import finish, so a false return after all passes have run still throws, with the copied
        // data left in place.
        final boolean stored = this.local.g().a(0L, c$a.w(""));
        if (stored) {
            log.debug(c$a.w(""));
            log.debug(c$a.w(""));
            return;
        }
        log.error(c$a.w(""));
        throw new IllegalStateException(c$a.w(""));
    }

    @Override
    public final void exportData() {
        // Logs local then remote i(), the reverse of importData.
        log.debug(d$a.D(""), this.local.i(), this.remote.i());
        log.debug(d$a.D(""));
        final e srcIndex = this.local.d();
        final e dstIndex = this.remote.d();
        // An empty Integer array is passed as the varargs filter; any id coming back from the
        // remote index stops the export before anything is pushed.
        List<Long> list = dstIndex.b(new Integer[0]);
        if (!list.isEmpty()) {
            log.warn(d$a.D(""));
            throw new IllegalStateException(d$a.D(""));
        }
        // A positive local header value selects a full push of every listed item; zero or a
        // negative value selects pushPendingEntries, which also rewrites each pushed local item.
        if (this.local.g().b(d$a.D("")) > 0L) {
            pushEntries(srcIndex, dstIndex);
        }
        else {
            pushPendingEntries(srcIndex, dstIndex);
        }
        log.debug(d$a.D(""));
        log.debug(d$a.D(""));
        // The record check runs only after index items were pushed, so a non-empty remote record
        // listing throws here with those items already sent.
        final es.programador.transport.b srcRecord = this.local.e();
        final es.programador.transport.b dstRecord = this.remote.e();
        List<?> list2 = dstRecord.c(new Integer[0]);
        if (!list2.isEmpty()) {
            log.warn(d$a.D(""));
            throw new IllegalStateException(d$a.D(""));
        }
        // The header value is read again rather than reused from the index step; the same positive
        // versus non-positive split chooses between pushRecords and pushPendingRecords.
        if (this.local.g().b(d$a.D("")) > 0L) {
            pushRecords(srcRecord, dstRecord);
        }
        else {
            pushPendingRecords(srcRecord, dstRecord);
        }
        log.debug(d$a.D(""));
        log.debug(d$a.D(""));
        // Fresh header objects for both sides; the local value read into flags decides which of
        // two write paths runs.
        final es.programador.transport.c srcHeader = this.local.g();
        final es.programador.transport.c dstHeader = this.remote.g();
        final long flags = srcHeader.b(d$a.D(""));
        // Positive case: the local value is written as-is to the remote header with b(flags, key),
        // and a false result throws.
        if (flags > 0L) {
            log.debug(d$a.D(""));
            if (!dstHeader.b(flags, d$a.D(""))) {
                throw new IllegalStateException(d$a.D(""));
            }
        }
        else {
            // Non-positive case: c(key) on the local header is called before any write in this
            // branch, so its answer reflects the state before this step.
            final boolean hasKey = srcHeader.c(d$a.D(""));
            // A value from the longNoArg2 call site goes first to the remote header; if that write
            // returns false the local header is left untouched.
            final long value = longNoArg2();
            if (!dstHeader.b(value, d$a.D(""))) {
                throw new IllegalStateException(d$a.D(""));
            }
            // The same value is then written locally, through a when c returned true and through b
            // otherwise; a false result from either throws, after the remote write has already
            // happened.
            if (hasKey) {
                if (!srcHeader.a(value, d$a.D(""))) {
                    throw new IllegalStateException(d$a.D(""));
                }
            }
            else if (!srcHeader.b(value, d$a.D(""))) {
                throw new IllegalStateException(d$a.D(""));
            }
        }
        log.debug(d$a.D(""));
    }
    
    /**
     * Copies every item listed by the remote f() store into the local one: for each listed item
     * its a() value is used to fetch the item again from the remote store with b, and that result
     * is handed to the local a. An empty list only logs a zero count.
     */
    private void copyEntries() {
        final es.programador.transport.d srcEntry = this.local.f();
        final es.programador.transport.d dstEntry = this.remote.f();
        log.debug(c$a.w(""));
        final List<es.programador.transport.a.d> list = dstEntry.a();
        // The list size reaches the logger through intToInteger3, whose call site is cached in
        // cells slot 4.
        log.debug(c$a.w(""), intToInteger3(list.size()));
        for (final es.programador.transport.a.d entry : list) {
            srcEntry.a(dstEntry.b(entry.a()));
            log.debug(c$a.w(""), entry);
        }
        log.debug(c$a.w(""));
    }
    
    private void copyRecords() {
        final es.programador.transport.b srcRecord = this.local.e();
        final es.programador.transport.b dstRecord = this.remote.e();
        log.debug(c$a.w(""));
        // The filter passes 108 and 100, each through its own int-to-Integer call site, to the
        // local store's b; the loop then walks each returned record.
        final List<es.programador.transport.a.b> list = srcRecord.b(new Integer[] { intToInteger4(108), intToInteger5(100) });
        log.debug(c$a.w(""), intToInteger6(list.size()));
        for (final es.programador.transport.a.b record : list) {
            // The remote bucket is found by the record's b() value, while the updates below look
            // the record up by its a() value; these are separate lookups.
            final es.programador.transport.a.a dstBucket = dstRecord.a(record.b(), new Integer[0]);
            // Two outcomes: a remote bucket whose c() is not 1 passes that c() and the g() of the
            // remote record fetched by a(), so c() of 3 calls the three-argument a with 3; a
            // missing bucket or c() of 1 calls the two-argument a with 1 and skips the remote g()
            // lookup.
            if (dstBucket != null && dstBucket.c() != 1) {
                srcRecord.a(srcRecord.a(longToLong7(record.a())), dstBucket.c(), dstRecord.a(longToLong8(record.a())).g());
                log.debug(c$a.w(""), intToInteger9(dstBucket.c()), record);
            }
            else {
                srcRecord.a(srcRecord.a(longToLong10(record.a())), 1);
                log.debug(c$a.w(""), intToInteger11(1), record);
            }
        }
        log.debug(c$a.w(""));
    }
    
    /**
     * Walks the local index items selected by 108 and 100. When the remote index holds an item
     * with the same h(), the local item takes that item's d() and f(); otherwise the local b is
     * called with h() and a file named by h() under the computed directory goes through the file
     * step. Per-file IOExceptions are logged and the loop goes on; an IOException while building
     * the directory becomes IllegalStateException.
     */
    private static void syncEntries(final e srcIndex, final e dstIndex) {
        log.debug(c$a.w(""));
        try {
            // The directory comes from a chain of call sites: a c$a.w string goes through
            // objectToString12 into a File, through objectToFile16, objectToFile15 and
            // objectToString14, and finally with two more strings into a Path.
            final Path path = objectStringsToPath13(objectToString14(objectToFile15(objectToFile16(new File(objectToString12(c$a.w("")))))), new String[] { c$a.w(""), c$a.w("") });
            final File directory = path.toFile();
            final List<Long> list = srcIndex.b(new Integer[] { intToInteger17(108), intToInteger18(100) });
            log.debug(c$a.w(""), intToInteger19(list.size()));
            // Each boxed id is turned back into a long through objectToLong20 before the local
            // lookup.
            for (final Long id : list) {
                final es.programador.transport.a.e entry = srcIndex.a(objectToLong20(id));
                log.debug(c$a.w(""), entry);
                es.programador.transport.a.e dstEntry;
                // Lookup on the remote index by h() with empty varargs; a non-null result is
                // logged as a warning and handled without touching files.
                if ((dstEntry = dstIndex.a(entry.h(), new Integer[0])) != null) {
                    log.warn(c$a.w(""), entry.h());
                    // The local item is updated with the remote item's d() and f(), so after this
                    // pass it carries the remote values; no file step runs in this branch.
                    srcIndex.a(entry, dstEntry.d(), dstEntry.f());
                }
                else {
                    log.debug(c$a.w(""), entry.h());
                    // No remote match: the local b is called with h(), and only this branch
                    // touches the file system.
                    srcIndex.b(entry.h());
                    File file;
                    // The File is assigned inside the condition so the same object is reused for
                    // logging and the later calls; only a false answer from objectToBoolean21
                    // leads to the inner step.
                    if (!objectToBoolean21(file = new File(directory, entry.h()))) {
                        log.debug(c$a.w(""), objectToString22(file));
                        // The inner try keeps one failing file from ending the whole pass: its
                        // IOException is logged with the file and the loop moves to the next id.
                        try {
                            objectToBoolean23(objectToPath24(file));
                        }
                        catch (IOException ex) {
                            log.warn(c$a.w(""), objectToString25(file), ex);
                        }
                    }
                }
            }
            log.debug(c$a.w(""));
        }
        catch (IOException ex2) {
            log.error(c$a.w(""), ex2);
            throw new IllegalStateException(c$a.w(""));
        }
    }
    
    /**
     * Walks the items listed by the remote f() store under a key string. For each one, the store's
     * a is called with the item's a() when the local index's b returns true for the item's b(),
     * and a warning is logged otherwise. Unlike in syncEntries, the file step under the computed
     * directory runs for every item in both branches, keyed by b(). Per-file failures are logged;
     * path-building failures become IllegalStateException.
     */
    private static void syncFiles(final e srcIndex, final es.programador.transport.d dstEntry) {
        log.debug(c$a.w(""));
        try {
            // Same directory construction as syncEntries, through a separate set of call sites in
            // cells slots 27 to 31.
            final Path path = objectStringsToPath27(objectToString28(objectToFile29(objectToFile30(new File(objectToString26(c$a.w("")))))), new String[] { c$a.w(""), c$a.w("") });
            final File directory = path.toFile();
            final List<es.programador.transport.a.d> list = dstEntry.a(c$a.w(""), new Integer[0]);
            log.debug(c$a.w(""), intToInteger31(list.size()));
            for (final es.programador.transport.a.d entry : list) {
                // The boolean from srcIndex.b decides only whether the remote store's a is called
                // with entry.a(); the two debug lines log the same b() value.
                if (srcIndex.b(entry.b())) {
                    log.debug(c$a.w(""), entry.b());
                    log.debug(c$a.w(""), entry.b());
                    dstEntry.a(entry.a());
                }
                else {
                    log.warn(c$a.w(""), entry.b());
                }
                // Reached for every listed item, matched or not.
                File file;
                if (!objectToBoolean32(file = new File(directory, entry.b()))) {
                    log.debug(c$a.w(""), objectToString33(file));
                    try {
                        objectToBoolean34(objectToPath35(file));
                    }
                    catch (IOException ex) {
                        log.warn(c$a.w(""), objectToString36(file), ex);
                    }
                }
            }
            log.debug(c$a.w(""));
        }
        catch (IOException ex2) {
            log.error(c$a.w(""), ex2);
            throw new IllegalStateException(c$a.w(""));
        }
    }
    
    /**
     * Sends every local index item selected by 100 and 108 to the remote index with dstIndex.a,
     * one id at a time; the local items are not changed, unlike in pushPendingEntries. An
     * exception from either store ends the loop with the earlier items already sent.
     */
    private static void pushEntries(final e srcIndex, final e dstIndex) {
        log.debug(d$a.D(""));
        final List<Long> list = srcIndex.b(new Integer[] { intToInteger37(100), intToInteger38(108) });
        log.debug(d$a.D(""), intToInteger39(list.size()));
        for (final Long id : list) {
            final es.programador.transport.a.e entry = srcIndex.a(objectToLong40(id));
            dstIndex.a(entry);
            log.debug(d$a.D(""), entry);
        }
        log.debug(d$a.D(""));
    }
    
    /**
     * Sends each local item selected by 0 and 8 to the remote index, then calls the local a with
     * the item, its d() plus 100 and null.
     */
    private static void pushPendingEntries(final e srcIndex, final e dstIndex) {
        log.debug(c$a.w(""));
        final List<Long> list = srcIndex.b(new Integer[] { intToInteger41(0), intToInteger42(8) });
        log.debug(c$a.w(""), intToInteger43(list.size()));
        for (final Long id : list) {
            final es.programador.transport.a.e entry = srcIndex.a(objectToLong44(id));
            dstIndex.a(entry);
            // The local update comes after the remote write, so if dstIndex.a throws, the local
            // item keeps its old d(); an item with d() of 8 is rewritten with 108, one with 0 with
            // 100.
            srcIndex.a(entry, entry.d() + 100, null);
            log.debug(c$a.w(""), entry);
        }
        log.debug(c$a.w(""));
    }
    
    /**
     * Looks up each local record selected by 108 and 100 by its a() value and hands the result to
     * the remote store's a; local records stay as they are.
     */
    private static void pushRecords(final es.programador.transport.b srcRecord, final es.programador.transport.b dstRecord) {
        log.debug(c$a.w(""));
        final List<es.programador.transport.a.b> list = srcRecord.b(new Integer[] { intToInteger45(108), intToInteger46(100) });
        log.debug(c$a.w(""), intToInteger47(list.size()));
        for (final es.programador.transport.a.b record : list) {
            dstRecord.a(srcRecord.a(longToLong48(record.a())));
            log.debug(c$a.w(""), record);
        }
        log.debug(c$a.w(""));
    }
    
    /**
     * Same pattern as pushPendingEntries, for records: each bucket found by a() is first written
     * to the remote store, then passed to the local a with c() plus 100, so c() of 8 becomes 108
     * and c() of 0 becomes 100. A failing remote write leaves the local bucket unchanged.
     */
    private static void pushPendingRecords(final es.programador.transport.b srcRecord, final es.programador.transport.b dstRecord) {
        log.debug(d$a.D(""));
        final List<es.programador.transport.a.b> list = srcRecord.b(new Integer[] { intToInteger49(8), intToInteger50(0) });
        log.debug(d$a.D(""), intToInteger51(list.size()));
        for (final es.programador.transport.a.b record : list) {
            final es.programador.transport.a.a bucket = srcRecord.a(longToLong52(record.a()));
            dstRecord.a(bucket);
            srcRecord.a(bucket, bucket.c() + 100);
            log.debug(d$a.D(""), record);
        }
        log.debug(d$a.D(""));
    }

    // Bootstrap for the call sites below: the static argument carries the encoded owner class, member name and descriptor.
    private static Object Nc(final Object lookup, final Object key, final Object type, final Object data) {
        // One pass only: tried is set to true at the top of the body, so an exception anywhere in
        // decoding or lookup hits continue, the loop test fails, and a BootstrapMethodError
        // without a cause is thrown; the original exception is dropped.
        boolean tried = false;
        while (!tried) {
            MethodHandle handle;
            try {
                tried = true;
                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;
                // Four 32-bit key words are packed from the key's first eight chars, odd char in
                // the high half and even char in the low half; keyWords[0] is chars[1] shifted 16
                // left, OR chars[0]. A key shorter than eight chars throws out of bounds and ends
                // in the BootstrapMethodError below.
                final int[] keyWords = new int[4];
                char[] keyChars;
                // Both key and data are accepted either as char[] or as String, and the cast
                // attempt decides which; a char[] data argument is decoded in that same array,
                // while a String is first copied by toCharArray.
                try {
                    keyChars = (char[]) key;
                }
                catch (Exception ex) {
                    keyChars = ((String) key).toCharArray();
                }
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars;
                try {
                    chars = (char[]) data;
                }
                catch (Exception ex) {
                    chars = ((String) data).toCharArray();
                }
                final int length = chars.length;
                // Decoding is a stream XOR: the state words s0 to s3 are advanced by 48 mixing
                // rounds at the start of every block of 8 chars and are never reset, so each block
                // depends on all rounds before it and the chars must be processed from index 0
                // upward.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // int arithmetic wraps on overflow, so the state stays 32 bits wide;
                            // >> is the sign-extending shift, so a negative word shifts in ones.
                            s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keyWords[round % 4] + round);
                            s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keyWords[round % 4] + round);
                            s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keyWords[round % 4] + round);
                            s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Even positions in a block take the high 16 bits of s0 or s2, and odd
                    // positions take the low 16 bits of s1 or s3 through the char cast; positions
                    // 4 to 7 reuse the masks of 0 to 3 because the state only advances at position
                    // 0, so chars 0 and 4 of a block are XORed with the same s0 >> 16.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) (s0 >> 16 ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (s1 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) (s2 >> 16 ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (s3 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) (s0 >> 16 ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (s1 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) (s2 >> 16 ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (s3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: chars[0] selects the lookup kind, chars[1] is the owner name
                // length n, and the owner name fills the chars from 2 up to 2+n; chars[n+2] is the
                // member name length m, the name starts at n+3, and the descriptor runs from n+3+m
                // to the end. With n = 10 and m = 3 the name is chars 13 to 15 and the descriptor
                // starts at 16.
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle target;
                switch (chars[0]) {
                    case '\u00b8': {
                        target = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), StampedSync.class.getClassLoader()));
                        break;
                    }
                    default: {
                        target = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), StampedSync.class.getClassLoader()));
                        break;
                    }
                }
                // asType adapts the found handle to the type the call site requested, for instance
                // a primitive long return to a Long-typed site; a pair that cannot be converted
                // throws and ends in BootstrapMethodError.
                handle = target.asType((MethodType) type);
            }
            catch (Exception ex) {
                continue;
            }
            // ConstantCallSite fixes the target for good; each helper below links its own site
            // once and then reuses it.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }
    
    /**
     * Pattern shared by every helper below: read this helper's cells slot; if it is empty, build
     * the call site through bootstrapHandle and Linkage.site with this class's lookup, a name, the
     * exact MethodType and a data string, and store it with keep. A LinkageError is stored
     * instead, so every later call rethrows that error. Slot 0 here; importData uses it for the
     * local value in a debug line.
     */
    private static Long longToLong0(final long i) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // Any Throwable from the target, checked or not, leaves through Linkage.pass
            // unchanged; the throw keyword only satisfies the compiler.
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Caches in slot 1 a static handle of this class with bootstrapType's four-Object signature,
     * the same shape as Nc; every helper passes it to Linkage.site as the bootstrap. A
     * ReflectiveOperationException is turned into a matching LinkageError by Linkage.failure and
     * cached like any other failure, so a failed lookup is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StampedSync.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * Four Object parameters, matching Nc, which casts lookup and type itself; Linkage.site passes
     * lookup, name, type and data in that order.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class); }
    /**
     * Shared by every long-to-Long helper; the cast and the invokeExact argument in those helpers
     * must match it exactly.
     */
    private static MethodType longToLongType() { return MethodType.methodType(Long.class, long.class); }
    /**
     * Slot 2; supplies the remote value to the same debug line as longToLong0. From here on each
     * slot number is one above the helper's numeric suffix, because slot 1 belongs to
     * bootstrapHandle.
     */
    private static Long longToLong1(final long i) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 3; takes no argument and returns a primitive long, which exportData writes to the
     * remote header and then the local one when the local value is not positive.
     */
    private static long longNoArg2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (long) cast is part of the exact call type; a site of any other type is refused
            // at link time by Linkage.site's check, surfaces as BootstrapMethodError and is
            // cached.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * No parameters and a primitive long return; Long.TYPE is long.class.
     */
    private static MethodType noArgLongType() { return MethodType.methodType(Long.TYPE); }
    /**
     * Slot 4; used only to hand copyEntries' list size to the logger.
     */
    private static Integer intToInteger3(final int i) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * int-to-Integer type shared by the many filter and count helpers; each helper still owns a
     * separate slot and call site.
     */
    private static MethodType intToIntegerType() { return MethodType.methodType(Integer.class, Integer.TYPE); }
    /**
     * Slot 5; wraps 108, the first filter value in copyRecords.
     */
    private static Integer intToInteger4(final int i) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 6; wraps copyRecords' second filter value, 100.
     */
    private static Integer intToInteger5(final int i) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 7; count of records listed in copyRecords, for logging.
     */
    private static Integer intToInteger6(final int i) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 8; turns a record's a() into the Long argument of the local lookup in copyRecords'
     * first branch.
     */
    private static Long longToLong7(final long i) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 9; the same conversion for the remote lookup whose g() is passed on in that branch.
     */
    private static Long longToLong8(final long i) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 10; the remote c() value that goes into the debug line.
     */
    private static Integer intToInteger9(final int i) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 11; converts a() in the fallback branch that passes 1.
     */
    private static Long longToLong10(final long i) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 12; wraps the constant 1 for the fallback branch's debug line.
     */
    private static Integer intToInteger11(final int i) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 13; first link of syncEntries' directory chain, taking the c$a.w string as an Object
     * and returning a String for the File constructor.
     */
    private static String objectToString12(final Object obj) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Object-to-String type reused by every string-returning helper.
     */
    private static MethodType objectToStringType() { return MethodType.methodType(String.class, Object.class); }
    /**
     * Slot 14; last link of the chain, taking the prior String and two more strings as a String[]
     * and returning the Path whose toFile gives the directory.
     */
    private static Path objectStringsToPath13(final Object obj, final String[] arr) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectStringsToPathType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj, arr);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * The second parameter is String[] itself, not varargs, so callers pass an explicit array.
     */
    private static MethodType objectStringsToPathType() { return MethodType.methodType(Path.class, Object.class, String[].class); }
    /**
     * Slot 15; turns the File from objectToFile15 into the String passed to objectStringsToPath13.
     */
    private static String objectToString14(final Object obj) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 16; receives the File from objectToFile16. Its IOException clause is what lets
     * syncEntries catch an IOException rethrown through pass, since a catch of a checked exception
     * needs a call that declares it.
     */
    private static File objectToFile15(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFileType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType objectToFileType() { return MethodType.methodType(File.class, Object.class); }
    /**
     * Slot 17; first File-returning step, applied to the File built from objectToString12's
     * result.
     */
    private static File objectToFile16(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFileType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 18; wraps 108 for syncEntries' filter.
     */
    private static Integer intToInteger17(final int i) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 19; wraps 100, the second filter value.
     */
    private static Integer intToInteger18(final int i) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 20; count of listed local items, for logging.
     */
    private static Integer intToInteger19(final int i) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 21; returns a primitive long from the boxed id, the argument passed to srcIndex.a.
     */
    private static long objectToLong20(final Object obj) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Primitive long return with one Object parameter.
     */
    private static MethodType objectToLongType() { return MethodType.methodType(Long.TYPE, Object.class); }
    /**
     * Slot 22; its result decides whether syncEntries runs the file step. It is called outside the
     * inner try, so an IOException from it would reach the outer catch and end the pass.
     */
    private static boolean objectToBoolean21(final Object obj) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Primitive boolean return with one Object parameter; shared by the four boolean helpers.
     */
    private static MethodType objectToBooleanType() { return MethodType.methodType(Boolean.TYPE, Object.class); }
    /**
     * Slot 23; string form of the file for the debug line.
     */
    private static String objectToString22(final Object obj) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 24; takes the Path from objectToPath24; its result is discarded, and an IOException
     * from it is logged by the inner catch.
     */
    private static boolean objectToBoolean23(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 25; turns the File into a Path, the first call inside syncEntries' inner try.
     */
    private static Path objectToPath24(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPathType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Path return with one Object parameter.
     */
    private static MethodType objectToPathType() { return MethodType.methodType(Path.class, Object.class); }
    /**
     * Slot 26; string form of the file in the warning logged when the inner step fails.
     */
    private static String objectToString25(final Object obj) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 27; syncFiles' counterpart of objectToString12, with its own cached site.
     */
    private static String objectToString26(final Object obj) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 28; syncFiles' Path step.
     */
    private static Path objectStringsToPath27(final Object obj, final String[] arr) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectStringsToPathType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj, arr);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 29; the File-to-String step before the Path step in syncFiles.
     */
    private static String objectToString28(final Object obj) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 30; declares IOException, which lets syncFiles catch it.
     */
    private static File objectToFile29(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFileType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 31; first File step in syncFiles' chain.
     */
    private static File objectToFile30(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToFileType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 32; count of items listed in syncFiles.
     */
    private static Integer intToInteger31(final int i) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 33; the check that decides syncFiles' file step for every item.
     */
    private static boolean objectToBoolean32(final Object obj) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 34; file string for the debug line.
     */
    private static String objectToString33(final Object obj) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 35; result discarded, and its IOException is caught per file.
     */
    private static boolean objectToBoolean34(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 36; File to Path inside syncFiles' inner try.
     */
    private static Path objectToPath35(final Object obj) throws IOException {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToPathType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 37; file string for the warning.
     */
    private static String objectToString36(final Object obj) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 38; wraps 100, the first filter value in pushEntries, which lists 100 and 108 in the
     * opposite order to syncEntries.
     */
    private static Integer intToInteger37(final int i) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 39; wraps 108 for pushEntries.
     */
    private static Integer intToInteger38(final int i) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 40; pushEntries' count.
     */
    private static Integer intToInteger39(final int i) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 41; long id for pushEntries' lookup.
     */
    private static long objectToLong40(final Object obj) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 42; wraps 0 for pushPendingEntries.
     */
    private static Integer intToInteger41(final int i) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 43; wraps 8 for pushPendingEntries.
     */
    private static Integer intToInteger42(final int i) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 44; pushPendingEntries' count.
     */
    private static Integer intToInteger43(final int i) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 45; long id for pushPendingEntries' lookup.
     */
    private static long objectToLong44(final Object obj) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 46; wraps 108 for pushRecords.
     */
    private static Integer intToInteger45(final int i) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 47; wraps 100 for pushRecords.
     */
    private static Integer intToInteger46(final int i) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 48; pushRecords' count.
     */
    private static Integer intToInteger47(final int i) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 49; a() as a Long for pushRecords' lookup.
     */
    private static Long longToLong48(final long i) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 50; wraps 8 for pushPendingRecords.
     */
    private static Integer intToInteger49(final int i) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 51; wraps 0 for pushPendingRecords.
     */
    private static Integer intToInteger50(final int i) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 52; pushPendingRecords' count.
     */
    private static Integer intToInteger51(final int i) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intToIntegerType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 53, the last index of cells; adding a helper would need the array grown past 54.
     */
    private static Long longToLong52(final long i) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", longToLongType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
/**
 * Holds the outcome of linking one helper: either a value, which is a CallSite or the bootstrap
 * MethodHandle, or the LinkageError that linking raised. Instances live in cells, one slot per
 * helper, and their fields are final, so a cell published through the atomic array can be read by
 * any thread without locking.
 */
private static final class Linkage {
    /**
     * Length 54 covers slots 0 to 53; slot 1 holds the bootstrap handle and every other slot one
     * call site. A slot is filled once and never cleared.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(54);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet only writes into an empty slot; when two threads link at once, the loser's
        // result is dropped and both get the winner's cell from the following get, even if the
        // winner holds an error and the loser succeeded.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
    }

    /**
     * Rethrows the same stored LinkageError instance on every call, so a failed link is not
     * retried.
     */
    Object get() {
        if (error != null) throw error;
        return value;
    }

    /**
     * Runs the bootstrap with lookup, name, type and data, then checks the result: it must be a
     * CallSite whose target type equals args[2], the requested MethodType, which is what makes the
     * helpers' invokeExact calls valid.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
            if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
            return site;
        } catch (Error err) {
            throw err;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Same calling convention as site, but the bootstrap must take at least two parameters with
     * Lookup first, and its result is passed through an identity handle for the class in args[2],
     * so a result of the wrong type fails in invoke and is wrapped below.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error err) {
            throw err;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Maps a reflective lookup failure to the LinkageError that normal linking would raise. A
     * LinkageError cause is returned directly; otherwise the later checks replace the default
     * IncompatibleClassChangeError, so a NoSuchMethodException becomes NoSuchMethodError. The new
     * error's cause is the exception's own cause when there is one, else the exception.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
        LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
        err.initCause(ex.getCause() == null ? ex : ex.getCause());
        return err;
    }

    // Rethrows the target's exception unchanged, checked ones included.
    @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        // The cast to T is erased and checks nothing at run time, so the throwable leaves as it
        // is; the method never returns, and its RuntimeException return type only lets callers
        // write throw before the call.
        throw (T)throwable;
    }
}
}
