/*
 * Assembles small program images with ProgramImage and loads each into a new VirtualMachine hosted
 * by a new AppServices. Entry points are run by index, and results are read from the operand stack
 * or from captured standard output. The tests cover arithmetic, string natives called by negative
 * numbers, a virtual call through a table of code addresses, caught and uncaught errors, and a
 * collection run. load replaces the static AppServices.vm each time, so no two tests share a
 * machine.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Hand-assembled images run through the VM with the program's host, AppServices. */
public class VirtualMachineTest {

    private static VirtualMachine load(ProgramImage image) throws Exception {
        AppServices.vm = new VirtualMachine(new AppServices(null));
        AppServices.vm.load(new ByteArrayInputStream(image.toBytes()), null);
        return AppServices.vm;
    }

    private static String output(VirtualMachine vm, int entry) {
        // System.out is swapped for a buffer only around invoke and restored in finally, so a
        // failing call still leaves the real stream in place.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            vm.invoke(entry);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    public void arithmeticReturnsItsValue() throws Exception {
        ProgramImage image = new ProgramImage();
        // Each entry() call opens the next entry point in order, so invoke(0) and invoke(1) run
        // these two and are expected to leave 5 and 14.
        image.entry().op(0, 0x05, 0x06, 0x3f, 0x3d);
        image.entry().op(0, 0x09, 7, 0x05, 0x41, 0x3d);
        VirtualMachine vm = load(image);
        vm.invoke(0);
        assertEquals(5, vm.popOperand());
        vm.invoke(1);
        assertEquals(14, vm.popOperand());
    }

    @Test
    public void stringsBuiltInAndHostNatives() throws Exception {
        ProgramImage image = new ProgramImage();
        // Natives are reached with negative call numbers. Entry 2 calls -99, which the test
        // expects to be reported as unknown on standard output.
        image.entry().op(0).string("c\u00e9").string("ab").call(-3).op(0x3e);
        image.entry().op(0).string("hello from the image").call(-43).op(0x3c);
        image.entry().op(0).call(-99).op(0x3c);
        image.entry().op(0).string("a\u00e9").string("b\u00e9").op(0x03, 0x04).call(-10).op(0x3d);
        VirtualMachine vm = load(image);
        vm.invoke(0);
        assertEquals("abc\u00e9", vm.readString(vm.pop()));
        assertEquals("hello from the image", output(vm, 1).trim());
        assertTrue(output(vm, 2).indexOf("Unknown native -99") >= 0);
        vm.invoke(3);
        assertEquals("startsWith ignoring case compares whole characters", 0, vm.popOperand());
    }

    @Test
    public void objectWithAVirtualCall() throws Exception {
        ProgramImage image = new ProgramImage();
        // The type sits at FREE+8; the word before it (t-1) holds 1, and the word after it (t+1)
        // holds the table address FREE+12. Each table slot takes here() just before its method's
        // code is emitted, so slot 1 points at the code that returns 42.
        int t = ProgramImage.FREE + 8;
        int vtable = ProgramImage.FREE + 12;
        image.constAt(t - 1, 1);
        image.constAt(t + 1, vtable);
        // t is split into high and low bytes to form the instruction's 16-bit operand.
        image.entry().op(0, 0x0a, t >> 8, t & 0xff, 0x37, 0x34, 1, 0x3d);
        image.constAt(vtable, image.here());
        image.op(0, 0x3c);
        image.constAt(vtable + 1, image.here());
        image.op(0, 0x09, 42, 0x3d);
        VirtualMachine vm = load(image);
        vm.invoke(0);
        assertEquals(42, vm.popOperand());
    }

    @Test
    public void caughtAndUncaughtErrors() throws Exception {
        ProgramImage image = new ProgramImage();
        // start and end bracket the code that raises the error. The handler record covers that
        // range and gives handler - 1 as its target.
        int start = image.here();
        image.entry().op(0).string("a").op(0x08).call(-1);
        int end = image.here();
        image.op(0x3d);
        int handler = image.here();
        image.op(0x13, 0x09, 7, 0x3d);
        image.handler(start, end, 25, handler - 1);
        image.entry().op(0).string("a").op(0x08).call(-1).op(0x3d);
        image.entry().op(0, 0x8b);
        VirtualMachine vm = load(image);
        vm.invoke(0);
        assertEquals(7, vm.popOperand());
        String report = output(vm, 1);
        // Entry 1 raises the same error with no handler, so a report beginning "Uncaught: 5" is
        // expected on standard output.
        assertTrue(report, report.startsWith("Uncaught: 5"));
        vm.invoke(2);
        assertEquals(0, vm.pop());
    }

    @Test
    public void collectionKeepsRootedCellsAndReleasesHostObjects() throws Exception {
        VirtualMachine vm = load(ProgramImage.shipped());
        final boolean[] closed = new boolean[1];
        // A host object whose close only sets a flag, so the test can see that the collection
        // released it.
        vm.addObjectRef(8, 1, new ByteArrayInputStream(new byte[1]) {
            public void close() {
                closed[0] = true;
            }
        });
        vm.internString("garbage");
        // Only "kept" is stored in hostRefs. "garbage" and the stream are left without a root and
        // are expected to be freed.
        AppServices.hostRefs[0] = vm.internString("kept");
        vm.collect(0);
        assertTrue(closed[0]);
        assertEquals("kept", vm.readString(AppServices.hostRefs[0]));
        vm.internString("reuses what the collection freed");
        // After a new string reuses the freed space, the word at keyRef must still read "Out of
        // memory", so the collection kept that string too.
        assertEquals("Out of memory", vm.readString(vm.readWord(keyRef(vm))));
    }

    private static int keyRef(VirtualMachine vm) throws Exception {
        // keyRef is reached through reflection, with setAccessible letting the test read it
        // whatever its access.
        java.lang.reflect.Field field = VirtualMachine.class.getDeclaredField("keyRef");
        field.setAccessible(true);
        return field.getInt(vm);
    }
}
