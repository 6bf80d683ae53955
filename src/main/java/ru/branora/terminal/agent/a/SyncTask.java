/*
 * Brings three kinds of records (categories, complexes and nodes) into line between the stores
 * held in the inherited fields local and remote, and works on files in a folder for certain remote
 * nodes. importData copies from remote to local in the order categories, complexes, nodes, then
 * calls removeDetachedFiles, then passes values from remote records into matching local ones.
 * exportData runs the other way, in reverse order: nodes, complexes, categories. Before each copy
 * it calls a(...) on remote records that have no local counterpart. The three copyMissing
 * overloads call dst.a only for records whose key lookup in the destination returns null. Many
 * calls go through the site$ methods, which link on first use through the bootstrap Nu and keep
 * the result in the shared Linkage$ cells.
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
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SyncTask extends Sync {

    /**
     * Runs remote to local, and each stage depends on the one before. The complex and node loops
     * below look up local records that copyMissing has just supplied, so moving a loop above its
     * copy would change what those lookups find.
     */
    @Override
    public final void importData() {
        log.debug( c$a.w( "" ), remote.i(), local.i() );

        log.debug( c$a.w( "" ) );
        es.programador.transport.d localCategories = local.f();
        es.programador.transport.d remoteCategories = remote.f();
        copyMissing( remoteCategories, localCategories );
        log.debug( c$a.w( "" ) );

        log.debug( c$a.w( "" ) );
        es.programador.transport.b localComplexes = local.e();
        es.programador.transport.b remoteComplexes = remote.e();
        copyMissing( remoteComplexes, localComplexes );
        log.debug( c$a.w( "" ) );
        // The filter array holds one element, site$0(1). For each remote item returned, the
        // matching local complex is found by the same key item.b() that copyMissing used to decide
        // what to add.
        List<es.programador.transport.a.b> verified = remoteComplexes.b( new Integer[]{ site$0( 1 ) } );
        for ( es.programador.transport.a.b item : verified ) {
            es.programador.transport.a.a complex = localComplexes.a( item.b(), new Integer[0] );
            // The local complex is passed to a(complex, 1, ...) only when its c() is not 1. A
            // rerun of importData therefore skips complexes already at 1. The third argument is
            // g() of the full remote complex, fetched by item.a() through site$1.
            if ( complex.c() != 1 ) {
                localComplexes.a( complex, 1, remoteComplexes.a( site$1( item.a() ) ).g() );
            }
        }
        log.debug( c$a.w( "" ) );

        log.debug( c$a.w( "" ) );
        log.debug( c$a.w( "" ) );
        e localNodes = local.d();
        e remoteNodes = remote.d();
        copyMissing( remoteNodes, localNodes );
        // Runs after the node copy and before the node loop below. Any IllegalStateException it
        // throws ends importData at this point, after the category, complex and node copies have
        // already been applied.
        removeDetachedFiles();
        log.debug( c$a.w( "" ) );
        // The filter value here is 1, while removeDetachedFiles filters with 2. Ids come from the
        // remote side and are turned into a full node through site$3 before the local lookup by
        // h().
        List<Long> ids = remoteNodes.b( new Integer[]{ site$2( 1 ) } );
        for ( Long id : ids ) {
            es.programador.transport.a.e node = remoteNodes.a( site$3( id ) );
            es.programador.transport.a.e localNode = localNodes.a( node.h(), new Integer[0] );
            // Same pattern as the complex loop: localNode.d() is compared with 1, and localNodes.a
            // is called with 1 and the remote node's f(). The local node found by h() is expected
            // to exist after copyMissing.
            if ( localNode.d() != 1 ) {
                localNodes.a( localNode, 1, node.f() );
            }
        }
        log.debug( c$a.w( "" ) );
        log.debug( c$a.w( "" ) );
    }

    /**
     * Runs local to remote in the reverse of importData's order. Nodes go first, then complexes,
     * then categories, and each copyMissing call runs whether or not its preceding check list was
     * empty.
     */
    @Override
    public final void exportData() {
        log.debug( c$a.w( "" ), local.i(), remote.i() );

        log.debug( c$a.w( "" ) );
        log.debug( c$a.w( "" ) );
        e localNodes = local.d();
        e remoteNodes = remote.d();
        // The empty Integer array is passed as the filter argument. When the list is empty only an
        // info message is logged, and the copy on the line after the if/else still runs.
        List<Long> lst = remoteNodes.b( new Integer[0] );
        if ( lst.isEmpty() ) {
            log.info( c$a.w( "" ) );
        } else {
            for ( Long id : lst ) {
                es.programador.transport.a.e node = remoteNodes.a( site$4( id ) );
                // A remote node whose key h() has no local match is passed to remoteNodes.a with 2
                // and null. This happens before copyMissing, so nodes added by that copy are never
                // passed here.
                if ( localNodes.a( node.h(), new Integer[0] ) == null ) {
                    remoteNodes.a( node, 2, null );
                }
            }
            log.debug( c$a.w( "" ) );
        }
        // Calls local.d() and remote.d() again instead of reusing localNodes and remoteNodes.
        copyMissing( local.d(), remote.d() );
        log.debug( c$a.w( "" ) );

        log.debug( c$a.w( "" ) );
        es.programador.transport.b localComplexes = local.e();
        es.programador.transport.b remoteComplexes = remote.e();
        log.debug( c$a.w( "" ) );
        // The filter array holds two elements, built from 8 and 0. A remote complex is listed here
        // only if b returns it for those values.
        List<es.programador.transport.a.b> items = remoteComplexes.b( new Integer[]{ site$5( 8 ), site$6( 0 ) } );
        if ( items.isEmpty() ) {
            log.info( c$a.w( "" ) );
        } else {
            for ( es.programador.transport.a.b item : items ) {
                if ( localComplexes.a( item.b(), new Integer[0] ) == null ) {
                    // The complex is fetched again by id through site$7. The third argument is the
                    // byte[] that site$8 returns for a string and UTF_8. The cast is checked at
                    // run time, so any other result type throws ClassCastException here.
                    remoteComplexes.a( remoteComplexes.a( site$7( item.a() ) ), 1, (byte[]) site$8( c$a.w( "" ), StandardCharsets.UTF_8 ) );
                }
            }
            log.debug( c$a.w( "" ) );
        }
        // Runs after the loop above, so complexes marked in that loop are not passed to a(..., 1,
        // ...) again during this run.
        copyMissing( localComplexes, remoteComplexes );
        log.debug( c$a.w( "" ) );

        log.debug( c$a.w( "" ) );
        copyMissing( local.f(), remote.f() );
        log.debug( c$a.w( "" ) );
    }

    /**
     * Удаляет локальные объекты узлов в состоянии 2 и их файлы в локальной папке.
     */
    private void removeDetachedFiles() {
        // Called only from importData. Failures in building the folder path end the method with
        // IllegalStateException. Failures for a single file are logged and the loop moves on to
        // the next id.
        log.debug( d$a.D( "" ) );
        try {
            // вызовы через invokedynamic не объявляют IOException
            if ( false ) {
                throw (IOException) null;
            }
            e localNodes = local.d();
            e remoteNodes = remote.d();
            // The folder is built from a string through site$9, a File, then site$13, site$12 and
            // site$11, and last site$10 with two more path parts. That Path is turned back into a
            // File.
            String path = site$9( d$a.D( "" ) );
            File folder = site$10( site$11( site$12( site$13( new File( path ) ) ) ),
                    new String[]{ d$a.D( "" ), d$a.D( "" ) } ).toFile();
            // Ids come from the remote nodes with filter value 2, and the file name for each one
            // is the node's key h().
            List<Long> ids = remoteNodes.b( new Integer[]{ site$14( 2 ) } );
            for ( Long id : ids ) {
                es.programador.transport.a.e node = remoteNodes.a( site$15( id ) );
                // localNodes.b(node.h()) is called before the file check. The local step therefore
                // runs even when the file step below fails.
                localNodes.b( node.h() );
                File file = new File( folder, node.h() );
                // The file steps run only when site$16(file) returns false. The info line names
                // the file through site$17.
                if ( !site$16( file ) ) {
                    log.info( d$a.D( "" ), site$17( file ) );
                    try {
                        if ( false ) {
                            throw (IOException) null;
                        }
                        // An IOException here is caught inside the loop and logged with
                        // site$20(file), so one failing file does not stop the remaining ids.
                        site$18( site$19( file ) );
                    } catch ( IOException ex ) {
                        log.warn( d$a.D( "" ), site$20( file ), ex );
                    }
                }
            }
            log.debug( d$a.D( "" ) );
        } catch ( IOException ex ) {
            log.error( d$a.D( "" ) );
            throw new IllegalStateException( d$a.D( "" ) );
        }
    }

    /**
     * Копирует в приёмник категории, которых в нём ещё нет.
     */
    private static void copyMissing( es.programador.transport.d src, es.programador.transport.d dst ) {
        // Categories are listed as references from src.a(). Each reference is turned into a full
        // category with src.b(ref.a()) before the destination is checked by the category's own key
        // f().
        log.debug( d$a.D( "" ) );

        List<es.programador.transport.a.d> refs = src.a();
        for ( es.programador.transport.a.d ref : refs ) {
            es.programador.transport.a.c category = src.b( ref.a() );
            // Present categories are left unchanged: when dst.b finds the key, dst.a is not
            // called. Categories that differ between the stores are therefore not brought into
            // line here.
            if ( dst.b( category.f() ) == null ) {
                dst.a( category );
            }
        }

        log.debug( d$a.D( "" ) );
    }

    /**
     * Копирует в приёмник комплексы, которых в нём ещё нет.
     */
    private static void copyMissing( es.programador.transport.b src, es.programador.transport.b dst ) {
        // Lists items with an empty filter array, checks the destination by item.b(), and fetches
        // the full complex by item.a() through site$21 only when it is absent.
        log.debug( c$a.w( "" ) );

        List<es.programador.transport.a.b> items = src.b( new Integer[0] );
        for ( es.programador.transport.a.b item : items ) {
            if ( dst.a( item.b(), new Integer[0] ) == null ) {
                dst.a( src.a( site$21( item.a() ) ) );
            }
        }

        log.debug( c$a.w( "" ) );
    }

    /**
     * Копирует в приёмник узлы в состояниях 0, 8, 1 и 12, которых в нём ещё нет.
     */
    private static void copyMissing( e src, e dst ) {
        // Ids are filtered on the source side. The destination check by h() uses an empty filter
        // array, so a destination node with the same key blocks the copy whatever its filter
        // values are.
        log.debug( c$a.w( "" ) );

        List<Long> ids = src.b( new Integer[]{ site$22( 0 ), site$23( 8 ), site$24( 1 ), site$25( 12 ) } );
        for ( Long id : ids ) {
            // Each id is turned into the full node through site$26 before the key h() can be read.
            es.programador.transport.a.e node = src.a( site$26( id ) );
            if ( dst.a( node.h(), new Integer[0] ) == null ) {
                dst.a( node );
            }
        }

        log.debug( c$a.w( "" ) );
    }

    /**
     * Бутстрап-метод для вызовов через invokedynamic: расшифровывает описание метода и связывает его.
     */
    private static Object Nu(Object lookup, Object key, Object type, Object data) {
        // Used as the bootstrap for every site$ method, reached through handle$0. Its arguments
        // arrive in the order lookup, name, type and data, as passed by Linkage$.site. The name
        // argument is not read. The key and the data are decoded as shown below.
        char[] unusedChars = (char[]) null;
        int unusedFirst = 0;
        int unusedSecond = 0;
        Object unusedObject = null;
        // attempt is set to 2 at the start of the try. A caught exception therefore makes continue
        // leave the while loop, so there is exactly one attempt, followed by BootstrapMethodError.
        int attempt = 0;
        Exception failure = null;
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] keyWords = new int[4];
                int keyAttempt = 0;
                Exception keyFailure = null;
                char[] keyChars;
                // The key is first cast to char[]. If that cast throws ClassCastException, the
                // second pass reads it as a String through toCharArray. The data argument on the
                // next loop is handled the same way.
                while (true) {
                    if (keyAttempt != 0) {
                        Exception ignored = keyFailure;
                        keyChars = ((String) key).toCharArray();
                        break;
                    }
                    try {
                        keyAttempt = 2;
                        keyChars = (char[]) key;
                    } catch (Exception ex) {
                        keyFailure = ex;
                        continue;
                    }
                    break;
                }
                // Packs the first eight key chars into four ints, the higher char in the upper 16
                // bits. For example, chars 0x0001 and 0x0002 give 0x00020001. A key shorter than
                // eight chars throws ArrayIndexOutOfBoundsException, which ends in
                // BootstrapMethodError.
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                int dataAttempt = 0;
                Exception dataFailure = null;
                char[] chars;
                while (true) {
                    if (dataAttempt != 0) {
                        Exception ignored = dataFailure;
                        chars = ((String) data).toCharArray();
                        break;
                    }
                    try {
                        dataAttempt += 2;
                        chars = (char[]) data;
                    } catch (Exception ex) {
                        dataFailure = ex;
                        continue;
                    }
                    break;
                }
                // The XOR is done in place. When data was a char[], the caller's array is
                // overwritten; when it was a String, toCharArray supplied a fresh array.
                int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // At the start of each block of eight chars, the four mix values go through 48
                    // more rounds. round % 4 picks the key word, and round is added to it. The mix
                    // values carry over from block to block rather than resetting, so each block
                    // gets different values.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (keyWords[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (keyWords[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (keyWords[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (keyWords[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 use the upper 16 bits of mixA or mixC, and positions
                    // 1, 3, 5 and 7 use mixB or mixD, cut to 16 bits by the char cast. Positions 4
                    // to 7 repeat the values of 0 to 3 in the same block.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // The decoded chars are laid out as a selector at 0, the class-name length n at 1,
                // the class name from 2, the method-name length m at n+2, the name from n+3, and
                // the descriptor from n+m+3 to the end. For example, n=5 and m=3 put the name at 8
                // to 10 and the descriptor from 11.
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle resolved;
                switch (chars[0]) {
                    case '\u00b8':
                        resolved = ((MethodHandles.Lookup) lookup)
                                .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), SyncTask.class.getClassLoader()));
                        break;
                    default:
                        resolved = ((MethodHandles.Lookup) lookup)
                                .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), SyncTask.class.getClassLoader()));
                        break;
                }
                // asType adapts the resolved handle to the call site's type, for example a type$N
                // built by a site$ method. If the types cannot be converted,
                // WrongMethodTypeException is caught above and the result is BootstrapMethodError.
                handle = resolved.asType((MethodType) type);
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            // A ConstantCallSite never changes its target, so each site$ method is bound once for
            // the life of its Linkage$ cell.
            return new ConstantCallSite(handle);
        }
        Exception last = failure;
        throw new BootstrapMethodError();
    }

    /**
     * Links on first use, then invokes. The cell is read without a lock. If two threads link at
     * once, keep keeps whichever result was stored first, and both use it. A LinkageError is
     * stored as well, so later calls rethrow it without trying to link again.
     */
    private static Integer site$0(int p0) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types of type$1: an int argument and an Integer
            // result. Changing the cast or the argument type would throw WrongMethodTypeException
            // here. Anything the target throws, checked or not, goes out unchanged through
            // Linkage$.pass.
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that every site$ method uses: a static method of SyncTask
     * whose type is type$0, four Object parameters returning Object, the same shape as Nu. A
     * failed lookup is turned into a LinkageError by failure and stored.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(SyncTask.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap's parameter list exactly, because findStatic looks the method up by
     * this type.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Used by the int-to-Integer sites site$0, site$2, site$5, site$6, site$14 and site$22 to
     * site$25. Linkage$.site checks that the linked target has exactly this type.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Same pattern as site$0 with cell 2 and type$2, a long parameter with a Long result. The
     * sites with this type are site$1, site$7 and site$21.
     */
    private static Long site$1(long p0) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The primitive long parameter means callers can pass item.a() without boxing. invokeExact
     * requires the long to reach the target as it is.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(Long.class, parameters);
    }

    private static Integer site$2(int p0) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Takes a Long id as an Object and returns a primitive long, which the node lookup a(...) in
     * importData receives. A null id goes to the target unchanged.
     */
    private static long site$3(Object p0) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Shared by the Object-to-long sites site$3, site$4, site$15 and site$26, each with its own
     * cell.
     */
    private static MethodType type$3() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Cell 5. Used only by exportData's first node loop.
     */
    private static long site$4(Object p0) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6, for the first of the two filter values in exportData's complex query.
     */
    private static Integer site$5(int p0) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 7, for the second of the two filter values in exportData's complex query.
     */
    private static Integer site$6(int p0) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 8. Used by exportData to fetch the complex that is passed to a(..., 1, ...).
     */
    private static Long site$7(long p0) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Two Object parameters and an Object result under type$4. The caller casts the result to
     * byte[], a cast that invokeExact itself does not check.
     */
    private static Object site$8(Object p0, Object p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$4(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 10. Produces the path string that removeDetachedFiles wraps in new File.
     */
    private static String site$9(Object p0) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 11. Takes the String[] of extra path parts as a typed array parameter, which type$6
     * must reflect for invokeExact to match.
     */
    private static Path site$10(Object p0, String[] p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$6(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Cell 12. Its String result is passed straight to site$10 as that method's Object argument.
     */
    private static String site$11(Object p0) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 13. Returns a File under type$7, which has the same parameters as type$9 but a
     * different return type.
     */
    private static File site$12(Object p0) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(File.class, parameters);
    }

    /**
     * Cell 14. This is the first step applied to the new File built from the path string.
     */
    private static File site$13(Object p0) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$7(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 15. This is the value 2 used in the filter of removeDetachedFiles.
     */
    private static Integer site$14(int p0) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 16. Turns each remote id in removeDetachedFiles into the node whose key names the file.
     */
    private static long site$15(Object p0) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 17. The boolean result decides whether the file steps run at all.
     */
    private static boolean site$16(Object p0) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Cell 18. Gives the string for the info line written before each file step.
     */
    private static String site$17(Object p0) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 19. Its boolean result is thrown away by the caller. Only a thrown exception, such as
     * an IOException passed on by pass, changes the flow.
     */
    private static boolean site$18(Object p0) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$8(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 20. Turns the File into a Path for site$18.
     */
    private static Path site$19(Object p0) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$9(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Cell 21. Used only inside the catch, to name the file in the warning.
     */
    private static String site$20(Object p0) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$5(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 22. Used by the complex overload of copyMissing to fetch the full complex by id.
     */
    private static Long site$21(long p0) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (Long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cells 23 to 26 belong to site$22 to site$25. They build the four filter values of the node
     * overload of copyMissing, in the order 0, 8, 1, 12.
     */
    private static Integer site$22(int p0) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static Integer site$23(int p0) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static Integer site$24(int p0) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static Integer site$25(int p0) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 27 is the last of the 28 indexes. Every index from 0 to 27 is used by exactly one
     * method: site$0 to site$26 plus handle$0.
     */
    private static long site$26(Object p0) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(p0);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static final class Linkage$ {
        /**
         * One slot per linked site. A new site$ method needs an unused index and a larger length,
         * or get will throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(28);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell. Returning cells.get afterwards hands every
         * caller the single stored entry, even one written by another thread.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored LinkageError on every call, so a site that fails to link fails
         * the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type and data, so arguments[2] is the requested
         * MethodType. Errors, including Nu's BootstrapMethodError, pass through unchanged. Any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is MethodHandles.Lookup, with at least two
         * parameters. Its result is converted through an identity handle for the Class in
         * arguments[2], so a result that cannot be converted fails as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks an
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the fallback. The cause is set to the original's cause,
         * or to the original itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable, including a checked IOException, is thrown
         * without being declared. The RuntimeException return type only lets callers write throw
         * pass(...); the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
