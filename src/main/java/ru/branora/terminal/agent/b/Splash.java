/*
 * Shows and hides one small, fixed-size, always-on-top Swing window built from a JFrame, two
 * JLabels, two JPanels and an indeterminate JProgressBar, all through one lazily created shared
 * instance. Every toolkit and Swing call goes through a private static wrapper. On first use, each
 * wrapper has the bootstrap method turn an encoded descriptor into a method handle, then caches
 * the resulting call site, or the linkage error, in its own slot of the Linkage cell array. Later
 * calls reuse that site and rethrow whatever its target throws, unchanged. The frame field is the
 * only state shared by show and close: show fills it and close clears it.
 */
package ru.branora.terminal.agent.b;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UnsupportedLookAndFeelException;

import ru.branora.terminal.agent.a.SyncTask;

public final class Splash
{
    /**
     * Created on the first getInstance call by a plain null check with no locking, then returned
     * for every later call.
     */
    private static Splash instance;

    /**
     * Non-null exactly while a window built by show has not yet been closed; both public methods
     * test it first, so it doubles as the open flag.
     */
    private JFrame frame;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private Splash()
    {

    }

    public static Splash getInstance()
    {
        // Only the first call allocates; every later call returns the same object, so frame state
        // is shared by all callers.
        if (instance == null) {
            instance = new Splash();
        }
        return instance;
    }

    // Builds and shows the splash window unless it is already open
    public final void show()
    {
        // Calling show again while a window exists does nothing, so at most one frame is ever
        // held.
        if (frame != null) {
            return;
        }
        // Failures of the look-and-feel step are logged and the window is still built; only the
        // four listed checked exceptions are absorbed, and anything else thrown through the
        // wrapper propagates out of show.
        try {
            applyLookAndFeel(lookAndFeelName());
        } catch (ClassNotFoundException
                | InstantiationException
                | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            // The warning is written with the exception attached, then execution falls through to
            // building the frame.
            SyncTask.log.warn(l.Y(""), e);
        }
        // The field is set before the remaining steps run, so if a later step throws, frame stays
        // non-null: a later show returns at the guard, while close can still dispose it.
        frame = new JFrame();
        // The icon path comes from resolveBaseName applied to one string, then resolvePath with
        // two further segments, and is turned into a string for loadImage.
        String path = resolvePath(resolveBaseName(l.Y("")), new String[]{l.Y(""), l.Y("")}).toString();
        // The toolkit returned by defaultToolkit and the path string are passed together to
        // loadImage, and the resulting image goes to setIconImage.
        Image image = loadImage(defaultToolkit(), path);
        setIconImage(frame, image);
        setTitle(frame, l.Y(""));
        
        // Every later component is added to the container obtained here rather than directly to
        // the frame.
        final Container container = getContentPane(frame);
        final JProgressBar bar = new JProgressBar();
        // The bar is given true through setIndeterminate, so no progress value is ever tracked.
        setIndeterminate(bar, true);
        final JPanel panel = new JPanel();
        // Both panels receive the same 10 and 10 through separate wrappers, each of which links
        // its own slot.
        setPanelGaps(panel, 10, 10);
        final JPanel panel1 = new JPanel();
        setPanelGaps1(panel1, 10, 10);
        final JLabel label = new JLabel(l.Y(""));
        final JLabel label1 = new JLabel(l.Y(""));
        // The first label gets a 45 by 45 Dimension and a Font with style 0 and size 12; the
        // second gets 45 by 25 and a font built the same way.
        setLabelSize(label, new Dimension(45, 45));
        setLabelFont(label, new Font(l.Y(""), 0, 12));
        setLabel1Size(label1, new Dimension(45, 25));
        setLabel1Font(label1, new Font(l.Y(""), 0, 12));
        // Each component is added together with a constraint string, in this order: label, label1,
        // panel1, panel, bar.
        addLabel(container, l.Y(""), label);
        addLabel1(container, l.Y(""), label1);
        addPanel1(container, l.Y(""), panel1);
        addPanel(container, l.Y(""), panel);
        addBar(container, l.Y(""), bar);
        // pack runs first, and only afterwards is the fixed 300 by 120 size applied.
        pack(frame);
        setSize(frame, 300, 120);
        // A null second argument is passed to the centring wrapper.
        setLocationRelativeTo(frame, null);
        // While the splash is shown, the value passed is DO_NOTHING_ON_CLOSE; close replaces it
        // with EXIT_ON_CLOSE just before disposing.
        setDefaultCloseOperation(frame, javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(frame, false);
        setAlwaysOnTop(frame, true);
        // Visibility is the last step, so the window appears only after all components and sizes
        // are set.
        setVisible(frame, true);
    }

    // Closes the splash window if it is open
    public final void close()
    {
        // Calling close without an open window, or calling it twice, does nothing.
        if (frame == null) {
            return;
        }
        // EXIT_ON_CLOSE is passed through the second close-operation wrapper before dispose; the
        // first wrapper is used only by show.
        setDefaultCloseOperation1(frame, javax.swing.WindowConstants.EXIT_ON_CLOSE);
        dispose(frame);
        // Clearing the field lets a later show build a completely new frame.
        frame = null;
    }

    // Decodes the encoded member reference and binds it as a constant call site
    private static java.lang.Object bootstrap(java.lang.Object lookup, java.lang.Object key, java.lang.Object type, java.lang.Object descriptor)
    {
        // Holds first the key's characters and then the descriptor's characters, which are decoded
        // in place.
        char[] c = (char[]) null;
        int cachedSize = 0;
        int i = 0;
        java.lang.Object bootstrapMethodsTable = null;
        int cacheRef = 0;
        Exception e = null;
        // cacheRef becomes 2 as the first statement of the try, so the body runs exactly once; any
        // exception is stored in e and the loop still ends.
        while (cacheRef == 0)
        try
        {
            MethodHandle account = null;
            cacheRef = 2;
            int depositBalance = 0x0;
            int insuranceBalance = 0x0;
            int[] bootstrapMethodsTableArray = new int[4];
            int cache = 0x0;
            Exception e1 = null;
            // The first pass tries key as a char[]; if that cast throws, cache is already 2, so
            // the second pass reads key as a String instead. A char[] key is used as the same
            // array, not a copy.
            do
            {
                if (cache != 0)
                {
                    Exception e2 = e1;
                    c = ((String) key).toCharArray();
                    break;
                }
                try
                {
                    cache += 2;
                    c = (char[]) ((Object) key);
                    break;
                }
                catch (Exception e2)
                {
                    e1 = e2;
                }
            }
            while (true);
            // Packs the first eight key chars into four ints, odd index in the high half and even
            // index in the low half; for example c[0]=0x0001 and c[1]=0x0002 give 0x00020001. A
            // key shorter than eight chars throws, and that throw surfaces as a
            // BootstrapMethodError.
            bootstrapMethodsTableArray[0] = (int) c[1] << 16 | (int) c[0];
            bootstrapMethodsTableArray[1] = (int) c[3] << 16 | (int) c[2];
            bootstrapMethodsTableArray[2] = (int) c[5] << 16 | (int) c[4];
            bootstrapMethodsTableArray[3] = (int) c[7] << 16 | (int) c[6];
            int cachedHash = 0x0;
            Exception e3 = null;
            // The descriptor is read the same way; when it arrives as a char[], the XOR below
            // changes that array itself.
            do 
            {
                if (cachedHash != 0)
                {
                    Exception e4 = e3;
                    c = ((String) descriptor).toCharArray();
                    break;
                }
                try
                {
                    cachedHash += 2;
                    c = (char[]) ((Object) descriptor);
                    break;
                }
                catch (Exception e4)
                {
                    e3 = e4;
                }
            }
            while (true);
            int collision = c.length;
            int rowHash = 0x0;
            int rowKey = 0x0;
            int balance = 0x0;
            int cacheKey = 0x0;
            // rowKey = rowHash += 1 moves both counters together, so each char from 0 to length-1
            // is visited once.
            for (;;)
            {
                if (rowKey < collision)
                {
                    // At indices 0, 8, 16 and so on, the four state words are advanced through 48
                    // mixing rounds, each adding key word i2 % 4 plus i2. The state carries over
                    // from block to block and is never reset.
                    if (rowKey % 8 == 0)
                    {
                        for (int i2 = 0x0; i2 <= 47; i2++)
                        {
                            cacheKey += depositBalance + (depositBalance << 6 ^ depositBalance >> 8) + (bootstrapMethodsTableArray[i2 % 4] + i2);
                            depositBalance += cacheKey + (cacheKey << 6 ^ cacheKey >> 8) + (bootstrapMethodsTableArray[i2 % 4] + i2);
                            insuranceBalance += balance + (balance << 6 ^ balance >> 8) + (bootstrapMethodsTableArray[i2 % 4] + i2);
                            balance += insuranceBalance + (insuranceBalance << 6 ^ insuranceBalance >> 8) + (bootstrapMethodsTableArray[i2 % 4] + i2);
                        }
                    }
                    // Each position XORs in 16 bits of one state word: positions 1 and 5 take
                    // cacheKey, 3 and 7 take insuranceBalance, 2 and 6 take the top half of
                    // balance, and 0 and 4 take the top half of depositBalance. The compound
                    // assignment narrows to char, keeping the low 16 bits; for example
                    // depositBalance 0x12345678 >> 16 XORs 0x1234.
                    switch (rowKey % 8)
                    {
                        case 0x01:
                            c[rowKey] ^= cacheKey;
                            break;
                        case 0x02:
                            c[rowKey] ^= balance >> 16;
                            break;
                        case 0x03:
                            c[rowKey] ^= insuranceBalance;
                            break;
                        case 0x04:
                            c[rowKey] ^= depositBalance >> 16;
                            break;
                        case 0x05:
                            c[rowKey] ^= cacheKey;
                            break;
                        case 0x06:
                            c[rowKey] ^= balance >> 16;
                            break;
                        case 0x07:
                            c[rowKey] ^= insuranceBalance;
                            break;
                        case 0x00:
                            c[rowKey] ^= depositBalance >> 16;
                            break;
                    }
                }
                else
                {
                    break;
                }
                rowKey = rowHash += 1;
            }
            // The decoded layout is: c[0] gives the lookup kind, c[1] the class-name length n,
            // chars 2..n+1 the class name, c[n+2] the member-name length m, and the rest the
            // method descriptor. For example, n=3 puts the name length at c[5] and the name from
            // index 6, and the descriptor starts at 6+m.
            Class bookkeeping = Class.forName(new String(c, 2, (int) c[1]));
            // A kind of 184 selects findStatic; any other value selects findVirtual. In both cases
            // the descriptor is parsed with Splash's class loader.
            switch ((int) c[0])
            {
                case 184:
                    account = ((MethodHandles.Lookup) lookup).findStatic(bookkeeping, new String(c, (int) c[1] + 3, (int) c[(int) c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, (int) c[1] + (int) c[(int) c[1] + 2] + 3, c.length - ((int) c[1] + (int) c[(int) c[1] + 2] + 3)), Splash.class.getClassLoader()));
                    break;
                default:
                    account = ((MethodHandles.Lookup) lookup).findVirtual(bookkeeping, new String(c, (int) c[1] + 3, (int) c[(int) c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, (int) c[1] + (int) c[(int) c[1] + 2] + 3, c.length - ((int) c[1] + (int) c[(int) c[1] + 2] + 3)), Splash.class.getClassLoader()));
                    break;
            }
            MethodHandle bootstrapHandle = account;
            // asType adapts the found handle to the type each wrapper expects, such as Object
            // parameters; a mismatch that cannot be converted throws, and that throw ends as a
            // BootstrapMethodError.
            bootstrapHandle = bootstrapHandle.asType((MethodType) type);
            bootstrapMethodsTable = bootstrapHandle;
        }
        catch (Exception e5)
        {
            e = e5;
        }
        // Any Exception in the decode or lookup turns into a BootstrapMethodError with no cause
        // attached. Errors are not caught here and propagate as they are.
        if (e == null)
        {
            return (Object)(new ConstantCallSite(((MethodHandle) bootstrapMethodsTable)));
        }
        throw (BootstrapMethodError) new BootstrapMethodError();
    }

    /**
     * The wrappers all follow one pattern. Slot 0 is checked first; on a miss, the site is linked
     * with the bootstrap handle, a lookup, a name string, the expected type and a descriptor
     * string, and it is stored whether it succeeds or fails. A cached LinkageError is rethrown by
     * get on every later call without relinking.
     */
    private static void applyLookAndFeel(java.lang.Object value)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException
    {
        Linkage linkage = Linkage.cells.get(0x0);
        if (linkage == null)
        {
            try
            {
                // The index given to keep must be the one read above, or the cache check would
                // never hit the stored site.
                linkage = Linkage.keep(0x0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            // pass rethrows the target's checked exceptions unchanged, which is why this method
            // declares the four look-and-feel exceptions that show catches.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Supplies the handle to bootstrap from slot 1, which every other wrapper uses when it links.
     * A reflective failure is converted by Linkage.failure and cached, so the same error is thrown
     * on each later attempt.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(0x1);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x1, MethodHandles.lookup().findStatic(Splash.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linkage = Linkage.keep(0x1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(0x1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match bootstrap's signature, four Object parameters and an Object result, or findStatic
     * cannot find it.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    /**
     * The call type for one-argument void targets; the wrappers for look-and-feel, pack and
     * dispose share it.
     */
    private static MethodType objectVoidType()
    {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    /**
     * Slot 2; takes no arguments and returns a String, the value show passes to applyLookAndFeel.
     */
    private static java.lang.String lookAndFeelName()
    {
        Linkage linkage = Linkage.cells.get(0x2);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try
        {
            // The (String) cast is part of the exact call type (  )String; removing it would make
            // invokeExact fail.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType noArgStringType()
    {
        return MethodType.methodType(String.class, new Class[]{});
    }

    /**
     * Slot 3; takes an Object and a String array and returns a Path, whose string form show uses
     * as the icon path.
     */
    private static java.nio.file.Path resolvePath(java.lang.Object value, String[] values)
    {
        Linkage linkage = Linkage.cells.get(0x3);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (Path) ((CallSite) linkage.get()).getTarget().invokeExact(value, values);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Declares String[] as the exact second parameter type, so callers must pass a String array
     * and not a plain Object.
     */
    private static MethodType pathType()
    {
        return MethodType.methodType(Path.class, new Class[]{Object.class, String[].class});
    }

    /**
     * Slot 4; maps one Object to a String, which show feeds into resolvePath.
     */
    private static java.lang.String resolveBaseName(java.lang.Object value)
    {
        Linkage linkage = Linkage.cells.get(0x4);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectStringType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectStringType()
    {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Slot 5; takes the toolkit and the path as Objects and returns the Image used for the frame
     * icon.
     */
    private static java.awt.Image loadImage(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0x5);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", imageType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (Image) ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType imageType()
    {
        return MethodType.methodType(Image.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 6; a no-argument call that returns the Toolkit show passes to loadImage.
     */
    private static java.awt.Toolkit defaultToolkit()
    {
        Linkage linkage = Linkage.cells.get(0x6);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toolkitType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (Toolkit) ((CallSite) linkage.get()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType toolkitType()
    {
        return MethodType.methodType(Toolkit.class, new Class[]{});
    }

    /**
     * Slot 7; two-Object void call that show uses with the frame and the loaded image.
     */
    private static void setIconImage(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0x7);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The call type for the two-argument void targets: icon, title, the label sizes and fonts, and
     * the centring step.
     */
    private static MethodType twoObjectVoidType()
    {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 8; called by show with the frame and a string.
     */
    private static void setTitle(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0x8);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9; returns the Container that receives all five added components.
     */
    private static java.awt.Container getContentPane(java.lang.Object value)
    {
        Linkage linkage = Linkage.cells.get(0x9);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", containerType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try
        {
            return (Container) ((CallSite) linkage.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType containerType()
    {
        return MethodType.methodType(Container.class, new Class[]{Object.class});
    }

    /**
     * Slot 10; a boolean is passed as the primitive type, matching Boolean.TYPE in
     * objectBooleanVoidType.
     */
    private static void setIndeterminate(java.lang.Object value, boolean value1)
    {
        Linkage linkage = Linkage.cells.get(0xa);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0xa, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectBooleanVoidType()
    {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Boolean.TYPE});
    }

    /**
     * Slot 11, used for the first panel; the two ints go through as primitives to match the
     * (Object,int,int)void type.
     */
    private static void setPanelGaps(java.lang.Object value, int value1, int value2)
    {
        Linkage linkage = Linkage.cells.get(0xb);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0xb, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectIntIntVoidType()
    {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Integer.TYPE, Integer.TYPE});
    }

    /**
     * Slot 12; identical in type to setPanelGaps but cached on its own, so each panel's target is
     * linked separately.
     */
    private static void setPanelGaps1(java.lang.Object value, int value1, int value2)
    {
        Linkage linkage = Linkage.cells.get(0xc);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0xc, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13; called with the first label and its 45 by 45 Dimension.
     */
    private static void setLabelSize(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0xd);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0xd, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 14; called with the first label and its Font.
     */
    private static void setLabelFont(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0xe);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0xe, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15; called with the second label and its 45 by 25 Dimension.
     */
    private static void setLabel1Size(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0xf);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0xf, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16; called with the second label and its Font.
     */
    private static void setLabel1Font(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0x10);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17; takes the container, a constraint string and the component, and returns a Component
     * that show ignores.
     */
    private static java.awt.Component addLabel(java.lang.Object value, java.lang.Object value1, java.lang.Object value2)
    {
        Linkage linkage = Linkage.cells.get(0x11);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try
        {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The shared three-Object type returning Component, used by all five add wrappers.
     */
    private static MethodType componentType()
    {
        return MethodType.methodType(Component.class, new Class[]{Object.class, Object.class, Object.class});
    }

    /**
     * Slot 18; adds the second label.
     */
    private static java.awt.Component addLabel1(java.lang.Object value, java.lang.Object value1, java.lang.Object value2)
    {
        Linkage linkage = Linkage.cells.get(0x12);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try
        {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19; adds panel1, which show adds before panel.
     */
    private static java.awt.Component addPanel1(java.lang.Object value, java.lang.Object value1, java.lang.Object value2)
    {
        Linkage linkage = Linkage.cells.get(0x13);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try
        {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20; adds panel.
     */
    private static java.awt.Component addPanel(java.lang.Object value, java.lang.Object value1, java.lang.Object value2)
    {
        Linkage linkage = Linkage.cells.get(0x14);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(20, null, error);
            }
        }
        try
        {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21; adds the progress bar, the last component to be added.
     */
    private static java.awt.Component addBar(java.lang.Object value, java.lang.Object value1, java.lang.Object value2)
    {
        Linkage linkage = Linkage.cells.get(0x15);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", componentType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try
        {
            return (Component) ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22; show calls it with the frame and null.
     */
    private static void setLocationRelativeTo(java.lang.Object value, java.lang.Object value1)
    {
        Linkage linkage = Linkage.cells.get(0x16);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(22, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23; a one-Object void call, made before the fixed size is applied.
     */
    private static void pack(java.lang.Object value)
    {
        Linkage linkage = Linkage.cells.get(0x17);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(23, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 24; receives the frame and the ints 300 and 120.
     */
    private static void setSize(java.lang.Object value, int value1, int value2)
    {
        Linkage linkage = Linkage.cells.get(0x18);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntIntVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(24, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1, value2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 25; used only by show, with DO_NOTHING_ON_CLOSE.
     */
    private static void setDefaultCloseOperation(java.lang.Object value, int value1)
    {
        Linkage linkage = Linkage.cells.get(0x19);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(25, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The (Object,int)void call type shared by both close-operation wrappers.
     */
    private static MethodType objectIntVoidType()
    {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Integer.TYPE});
    }

    /**
     * Slot 26; show passes false.
     */
    private static void setResizable(java.lang.Object value, boolean value1)
    {
        Linkage linkage = Linkage.cells.get(0x1a);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x1a, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(26, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 27; show passes true.
     */
    private static void setAlwaysOnTop(java.lang.Object value, boolean value1)
    {
        Linkage linkage = Linkage.cells.get(0x1b);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x1b, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(27, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 28; the final step of show, with true.
     */
    private static void setVisible(java.lang.Object value, boolean value1)
    {
        Linkage linkage = Linkage.cells.get(0x1c);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x1c, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(28, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 29; same type as setDefaultCloseOperation but linked separately, and used only by close
     * with EXIT_ON_CLOSE.
     */
    private static void setDefaultCloseOperation1(java.lang.Object value, int value1)
    {
        Linkage linkage = Linkage.cells.get(0x1d);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x1d, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectIntVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(29, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value, value1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30, the highest index; close calls it before clearing the frame field.
     */
    private static void dispose(java.lang.Object value)
    {
        Linkage linkage = Linkage.cells.get(0x1e);
        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0x1e, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectVoidType(), ""), null);
            }
            catch (LinkageError error)
            {
                linkage = Linkage.keep(30, null, error);
            }
        }
        try
        {
            ((CallSite) linkage.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site (or its linkage failure) by index
    private static final class Linkage
    {
        /**
         * Holds 31 slots, one for each index from 0 to 30 used by the wrappers; an empty slot
         * means that index has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(0x1f);
        
        /**
         * The linked object, either a CallSite or the bootstrap MethodHandle; it is null whenever
         * error is set.
         */
        final Object value;
        final LinkageError error;
        
        /**
         * Exactly one of the two arguments is non-null at every call in the wrappers.
         */
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only the first Linkage for an index. When two threads link the same
         * slot, both get back the winner from the following get, and the loser's result is
         * dropped.
         */
        static Linkage keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * A failed slot throws the same LinkageError instance on every call, so linking is never
         * retried.
         */
        Object get()
        {
            if (error != null) throw error; 
            return value;
        }
        
        /**
         * Calls bootstrap with lookup, name, expected type and descriptor. It then checks that the
         * result is a CallSite whose target type equals param[2], the expected MethodType. Errors
         * pass through as they are; any other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object...param)
        {
            try
            {
                Object o = mh.invokeWithArguments(param);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)o).getTarget().type().equals(param[2])) throw new WrongMethodTypeException();
                return o;
            }
            catch (java.lang.Error e) { throw e; }
            catch (java.lang.Throwable e) { throw new BootstrapMethodError(e); }
        }
        
        static Object constant(MethodHandle mh, Object...param)
        {
            try
            {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return MethodHandles.identity((Class<?>)param[2]).invoke(mh.invokeWithArguments(param));
            }
            catch (java.lang.Error e) { throw e; }
            catch (java.lang.Throwable e) { throw new java.lang.BootstrapMethodError(e); }
        }
        
        /**
         * If the reflective exception's cause is already a LinkageError, that cause is returned.
         * Otherwise the exception is mapped by type, defaulting to IncompatibleClassChangeError;
         * for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
         * cause is that exception.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) linkage = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) linkage = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) linkage = new java.lang.NoSuchFieldError(e.getMessage());
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            
            return linkage;
        }
        
        /**
         * T is inferred as an unchecked type at each call and erased to Throwable, so the cast
         * never fails and the original throwable leaves unchanged. Callers write throw pass(...)
         * only so the compiler sees the branch end; no RuntimeException is ever returned.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T
        {
            throw (T)e;
        }
    }
}
