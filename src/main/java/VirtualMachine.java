import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Interpreter with a word heap made of 32768-int pages and a byte heap made of 16384-byte pages.
 * An address is the page index times the page size plus the offset. Both heaps start allocating at
 * page 1, so 0 never names a cell and serves as null. Word cells carry three header words before
 * their address: size at -3, the mark or forwarding word at -2, and the type tag at -1. Byte
 * blocks carry six header bytes: a three-byte mark or forwarding field, then a three-byte length.
 * The collector finds references only on the locals stack, in the saved frames, in the first
 * staticCount constTable entries, in the root fields it marks, and in the cells reached from them.
 * The int operand stack is never scanned.
 */
public class VirtualMachine {
    private final Callback callback;
    /**
     * When non-null, this maps every word cell allocated since to a sequence number. checkRef
     * rejects movable addresses that are missing from it.
     */
    private Hashtable referenceMap;

    private int[] header;

    /**
     * Reference stack. Ref arguments and locals sit from localBase, and pushed refs go up to
     * localTop. It is scanned as a root.
     */
    private int[] locals;
    private int entryOffset;
    private int initOffset;
    private int[] entryPoints;
    private int bufferOffset;
    private int flagsOffset;
    private int cacheTag;
    private int[] constTable;
    private int nullTag;
    private int stackTag;
    private int resultTag;
    private int sumTag;
    private boolean inOutOfMemory;

    private byte[] scratch;

    private int[][] heap;

    private Object[] objects;

    private boolean[] refTags;

    private int fieldTag;

    /**
     * The outermost frame saves -1 as its return pc, so pc < 0 after returnFromCall means that
     * frame has returned.
     */
    private int pc = -1;

    private int frameAddr;
    private int localBase;
    private int stackBase;
    private int frameRef;
    /**
     * Int stack. Int arguments and locals sit from stackBase. A long takes two slots, with the low
     * word deeper and the high word on top.
     */
    private int[] operandStack;
    /**
     * Five words per frame: frameRef, localBase, stackBase, return pc, frameAddr. callDepth counts
     * words, not frames.
     */
    private int[] callStack;
    private int localTop;

    private int[] debugLines;
    private int stackTop;
    private int callDepth;
    private byte[] code;
    private Hashtable callCounts;
    private int codeEnd;

    private int[] liveRoots;
    private int accumulator;
    private int phase;
    private int pendingRef;
    private int lengthSlot;
    private int tableRef;
    private int resultRef;
    private int bufferRef;
    public byte[] bufferBytes;
    public int bufferPos;
    public int[] intBuffer;
    public int outOffset;
    private int chainHead;
    private int spareRef;
    private int resultSlot;
    private int argRef;
    private int argRef2;
    private int markTable;
    private int nameTable;
    private int strTable;
    private int rootSlot;
    private int rootRef;
    private int[] handlerTable;
    private int[] funcTable;
    private int keyRef;
    private int errorRef;
    private RuntimeException preallocatedError;
    private byte[][] bytePages;
    private int byteLimit;
    /**
     * Byte addresses from here up are movable. Lower ones are the load-time area and are never
     * marked, moved or freed.
     */
    private int byteBase;
    /**
     * Byte blocks larger than a page take the first empty page slot from here on.
     */
    private int pageLimit;
    private int wordCursor;
    /**
     * Word addresses below this are the load-time area: never marked, moved or freed.
     */
    private int wordLimit;
    /**
     * Cells larger than a page take the first empty page slot from here on.
     */
    private int relocHead;
    private int staticCount;
    private int constStart;
    private int markStart;
    private int stringBase;
    private int infoSeq;
    /**
     * Head of the mark queue, threaded through the mark words. -1 ends it, and because -1 is
     * nonzero the last queued cell still reads as marked.
     */
    private int markList;
    private int slotCursor;
    private int lastPc;
    private int debugDepth;
    private int cleanCount;
    private int dirtyCount;
    private int gcCount;
    private int finalizeCount;
    private int lastWordPage;
    private boolean ready;
    private boolean inGc;
    /**
     * Waiting three-word cells, linked through their mark words and ended by -1.
     */
    private int ephemeronList;
    private int gcLevel;

    // Interprets bytecode starting at the given entry offset.
    public void execute(int entry) {
        noopHook(entry);
        enterFrame(frameRef, entry);
        // enterFrame leaves pc on the last header byte, so the pre-increment fetches the first
        // instruction.
        byte op = code[++pc];

        while (true) {
            try {
                switch (op) {
                case (byte) 0x80:
                    // Conditional return. Java evaluates the left pop first, so the left side is
                    // the top of stack. With a pushed before b, this tests b <= a, and the other
                    // comparing opcodes read the same way.
                    if (popOperand() <= popOperand()) {
                        returnFromCall();
                        // pc is negative only when the frame entered from outside has returned.
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x81:
                    if (popOperand() == 0) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x82:
                    if (popOperand() != 0) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x83:
                    if (pop() != 0) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x84:
                    if (pop() == 0) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x85: {
                    // lastPc keeps the opcode address for debug traces before the operand bytes
                    // advance pc.
                    lastPc = pc;
                    int ref = frameRef;
                    checkRef(ref);
                    // Virtual call on the current frame object through its method table.
                    // enterFrame saves pc at the last operand byte, so the return resumes at the
                    // next opcode.
                    enterFrame(ref, readSlot(ref, code[++pc] & 0xff));
                    break;
                }

                case (byte) 0x86: {
                    lastPc = pc;
                    int ref = readWordAt(frameRef, code[++pc] & 0xff);
                    checkRef(ref);
                    enterFrame(ref, readSlot(ref, code[++pc] & 0xff));
                    break;
                }

                case (byte) 0x87: {
                    lastPc = pc;
                    int ref = frameRef;
                    checkRef(ref);
                    // pc is read before the increments, so the target is the opcode address plus a
                    // signed 16-bit offset. An opcode at 200 with operand bytes 0xff 0xf0 enters
                    // at 184.
                    enterFrame(ref, pc + ((code[++pc] << 8) | (code[++pc] & 0xff)));
                    break;
                }

                case (byte) 0x88: {
                    lastPc = pc;
                    int ref = readWordAt(frameRef, code[++pc] & 0xff);
                    checkRef(ref);
                    enterFrame(ref, pc + ((code[++pc] << 8) | (code[++pc] & 0xff)));
                    break;
                }

                case (byte) 0x89: {
                    lastPc = pc;
                    int ref = readWordAt(pop(), code[++pc] & 0xff);
                    checkRef(ref);
                    push(ref);
                    // The unsigned operand n selects native id -n-1, so 0 gives -1.
                    execSpecial(-(code[++pc] & 0xff) - 1);
                    break;
                }

                case (byte) 0x8a:
                    returnFromCall();
                    pushOperand(0);
                    if (pc < 0) {
                        onReturn();
                        return;
                    }
                    break;

                case (byte) 0x8b:
                    returnFromCall();
                    push(0);
                    if (pc < 0) {
                        onReturn();
                        return;
                    }
                    break;

                case (byte) 0x8c:
                    // A null thrown value makes checkRef raise error 22 instead, which replaces
                    // errorRef.
                    errorRef = pop();
                    checkRef(errorRef);
                    dispatchException((Throwable) null);
                    break;

                case (byte) 0x8d:
                    pc++;
                    // Local subroutine call. It pushes the address of the second offset byte as
                    // the return point. 0x8f restores pc, and the pre-increment resumes after both
                    // operand bytes.
                    pushOperand(pc + 1);
                    pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    break;

                case (byte) 0x8e:
                    pc++;
                    // Same with a one-byte offset; the pushed return point is the offset byte
                    // itself.
                    pushOperand(pc);
                    pc += code[pc];
                    break;

                case (byte) 0x8f:
                    pc = popOperand();
                    break;

                case (byte) 0x90:
                    operandStack[stackTop - 1] ^= 0xffffffff;
                    break;

                case (byte) 0x91: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    enterFrame(ref, readSlot(ref, ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    break;
                }

                case (byte) 0x92: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    // Interface call with a signed interface id byte and a 16-bit method index. A
                    // negative result from lookupRef is a native id, and the receiver is pushed
                    // back for it.
                    int offset = lookupRef(ref, code[++pc], ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff));
                    if (offset < 0) {
                        push(ref);
                        execSpecial(offset);
                    } else {
                        enterFrame(ref, offset);
                    }
                    break;
                }

                case (byte) 0x93:
                    lastPc = pc;
                    // Static call with a signed 24-bit offset from the opcode; the shift
                    // sign-extends the first operand byte.
                    enterFrame(0, pc + ((code[++pc] << 16) | ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    break;

                case (byte) 0x94: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    enterFrame(ref, pc + ((code[++pc] << 16) | ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    break;
                }

                case (byte) 0x95:
                    lastPc = pc;
                    enterFrame(0, funcTable[code[++pc] & 0xff]);
                    break;

                case (byte) 0x96:
                    pushOperand(constTable[((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)]);
                    break;

                case (byte) 0x97:
                    constTable[((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)] = popOperand();
                    break;

                case (byte) 0x98:
                    // A reference kept here is scanned and rewritten by collect only if the index
                    // is below staticCount.
                    push(constTable[((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)]);
                    break;

                case (byte) 0x99:
                    constTable[((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)] = pop();
                    break;

                case (byte) 0x9a:
                    pushOperand(readWordAt(pop(), ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    break;

                case (byte) 0x9b:
                    // Arguments evaluate left to right: the object is popped from the ref stack,
                    // then the 16-bit field index is read, then the int value is popped.
                    writeField(pop(), ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff), popOperand());
                    break;

                case (byte) 0x9c:
                    // Replaces the top reference in place with one of its own fields.
                    locals[localTop - 1] = readWordAt(locals[localTop - 1], ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff));
                    break;

                case (byte) 0x9d: {
                    int value = pop();
                    // The value sits above the object on the ref stack, so it is popped first.
                    writeEntry(pop(), ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff), value);
                    break;
                }

                case (byte) 0x9e:
                    // Exact type test: true only when the cell's tag equals the type on the int
                    // stack, and null gives 0. 0x5e also accepts supertypes and interfaces.
                    operandStack[stackTop - 1] = isRefOf(pop(), operandStack[stackTop - 1]) ? 1 : 0;
                    break;

                case (byte) 0x9f:
                    // Interns a pair of no receiver and a code offset. resultSlot is cleared after
                    // the push so it stops acting as a root.
                    internPair(pc + ((code[++pc] << 16) | ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    push(resultSlot);
                    resultSlot = 0;
                    break;

                case (byte) 0xa0:
                    // The receiver is parked in accumulator, a collector root, because internPair
                    // may allocate and move it.
                    accumulator = pop();
                    checkRef(accumulator);
                    internPair(pc + ((code[++pc] << 16) | ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0xa1:
                    accumulator = pop();
                    checkRef(accumulator);
                    // A negative target names a native; operand n becomes -n-1.
                    internPair(-(((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)) - 1);
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0xa2:
                    internPair(-(((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)) - 1);
                    push(resultSlot);
                    resultSlot = 0;
                    break;

                case (byte) 0xa3:
                    accumulator = pop();
                    checkRef(accumulator);
                    internPair(lookupRef(accumulator, code[++pc], code[++pc] & 0xff));
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0xa4:
                    accumulator = pop();
                    checkRef(accumulator);
                    internPair(lookupRef(accumulator, code[++pc], ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0xa5: {
                    // Long add. The right operand is popped high word first, then the sum
                    // overwrites the left operand's two slots.
                    long result = (((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) + (((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xa6: {
                    // Long subtract: the popped right operand is negated and added to the left one
                    // still on the stack.
                    long result = -(((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) + (((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xa7: {
                    long result = (((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) * (((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xa8: {
                    // The dividend is read from slots -3 and -4 before the two pops run. A zero
                    // divisor throws ArithmeticException, which is reported as error 16.
                    long result = (((long) operandStack[stackTop - 3] << 32) | (operandStack[stackTop - 4] & 0xffffffffL)) / (((long) popOperand() << 32) | (popOperand() & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xa9: {
                    long result = (((long) operandStack[stackTop - 3] << 32) | (operandStack[stackTop - 4] & 0xffffffffL)) % (((long) popOperand() << 32) | (popOperand() & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xaa:
                    // Bitwise ops on longs need no carry, so the high words (-3 with -1) and the
                    // low words (-4 with -2) are combined in place.
                    operandStack[stackTop - 3] &= operandStack[stackTop - 1];
                    operandStack[stackTop - 4] &= operandStack[stackTop - 2];
                    stackTop -= 2;
                    break;

                case (byte) 0xab:
                    operandStack[stackTop - 3] |= operandStack[stackTop - 1];
                    operandStack[stackTop - 4] |= operandStack[stackTop - 2];
                    stackTop -= 2;
                    break;

                case (byte) 0xac:
                    operandStack[stackTop - 3] ^= operandStack[stackTop - 1];
                    operandStack[stackTop - 4] ^= operandStack[stackTop - 2];
                    stackTop -= 2;
                    break;

                case (byte) 0xad: {
                    // Long shift with the count on top. The long is read at -2 and -3 before
                    // --stackTop removes the count, and Java uses only the low six bits of the
                    // count.
                    long result = ((((long) operandStack[stackTop - 2]) << 32) | (operandStack[stackTop - 3] & 0xffffffffL)) << operandStack[--stackTop];
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xae: {
                    long result = ((((long) operandStack[stackTop - 2]) << 32) | (operandStack[stackTop - 3] & 0xffffffffL)) >> operandStack[--stackTop];
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xaf: {
                    long result = ((((long) operandStack[stackTop - 2]) << 32) | (operandStack[stackTop - 3] & 0xffffffffL)) >>> operandStack[--stackTop];
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xb0: {
                    long result = ~(((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xb1: {
                    long result = -(((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL));
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xb2: {
                    long result = (((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL)) + 1;
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xb3: {
                    long result = (((long) operandStack[stackTop - 1] << 32) | (operandStack[stackTop - 2] & 0xffffffffL)) - 1;
                    operandStack[stackTop - 1] = (int) (result >> 32);
                    operandStack[stackTop - 2] = (int) (result & 0xffffffffL);
                    break;
                }

                case (byte) 0xb4:
                    // Long equality compares the high words (-1 with -3) and the low words (-2
                    // with -4). It writes 0 or 1 into the deepest slot and drops the other three.
                    operandStack[stackTop - 4] = (operandStack[stackTop - 1] == operandStack[stackTop - 3] && operandStack[stackTop - 2] == operandStack[stackTop - 4]) ? 1 : 0;
                    stackTop -= 3;
                    break;

                case (byte) 0xb5:
                    operandStack[stackTop - 4] = (operandStack[stackTop - 1] == operandStack[stackTop - 3] && operandStack[stackTop - 2] == operandStack[stackTop - 4]) ? 0 : 1;
                    stackTop -= 3;
                    break;

                case (byte) 0xb6: {
                    // value0 is the right operand. The left one is popped next, so this tests left
                    // >= right.
                    long value0 = ((long) popOperand() << 32) | (popOperand() & 0xffffffffL);
                    pushOperand((((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) >= value0 ? 1 : 0);
                    break;
                }

                case (byte) 0xb7: {
                    long value0 = ((long) popOperand() << 32) | (popOperand() & 0xffffffffL);
                    pushOperand((((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) > value0 ? 1 : 0);
                    break;
                }

                case (byte) 0xb8: {
                    long value0 = ((long) popOperand() << 32) | (popOperand() & 0xffffffffL);
                    pushOperand((((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) <= value0 ? 1 : 0);
                    break;
                }

                case (byte) 0xb9: {
                    long value0 = ((long) popOperand() << 32) | (popOperand() & 0xffffffffL);
                    pushOperand((((long) popOperand() << 32) | (popOperand() & 0xffffffffL)) < value0 ? 1 : 0);
                    break;
                }

                case (byte) 0xba:
                    // Widens the int on top to a long by pushing its sign word as the high half:
                    // -5 gets -1 above it, 7 gets 0.
                    pushOperand(operandStack[stackTop - 1] < 0 ? -1 : 0);
                    break;

                case (byte) 0xbb:
                    // Duplicates a long: [lo, hi] becomes [lo, hi, lo, hi], because the second
                    // read sees the stack already grown by one.
                    pushOperand(operandStack[stackTop - 2]);
                    pushOperand(operandStack[stackTop - 2]);
                    break;

                case (byte) 0xbc:
                    // Copies the long on top below the single slot under it: [x, lo, hi] becomes
                    // [lo, hi, x, lo, hi].
                    pushOperand(operandStack[stackTop - 2]);
                    pushOperand(operandStack[stackTop - 2]);
                    operandStack[stackTop - 3] = operandStack[stackTop - 5];
                    operandStack[stackTop - 5] = operandStack[stackTop - 2];
                    operandStack[stackTop - 4] = operandStack[stackTop - 1];
                    break;

                case (byte) 0x01:
                    push(0);
                    break;

                case (byte) 0x02:
                    pushOperand(-1);
                    break;

                case (byte) 0x03:
                    pushOperand(0);
                    break;

                case (byte) 0x04:
                    pushOperand(1);
                    break;

                case (byte) 0x05:
                    pushOperand(2);
                    break;

                case (byte) 0x06:
                    pushOperand(3);
                    break;

                case (byte) 0x07:
                    pushOperand(4);
                    break;

                case (byte) 0x08:
                    pushOperand(5);
                    break;

                case (byte) 0x09:
                    pushOperand(code[++pc]);
                    break;

                case (byte) 0x0a:
                    // Sign-extending the high byte gives a signed 16-bit constant: bytes 0xff 0xfe
                    // push -2.
                    pushOperand((code[pc + 1] << 8) + (code[pc + 2] & 0xff));
                    pc += 2;
                    break;

                case (byte) 0x0b:
                    pushOperand(Utf8Codec.readInt(code, pc + 1));
                    pc += 4;
                    break;

                case (byte) 0x0c:
                    pushOperand(peekOperand());
                    break;

                case (byte) 0x0d:
                    push(peek());
                    break;

                case (byte) 0x0e:
                    // [a, b] becomes [a, b, a, b].
                    push(locals[localTop - 2]);
                    push(locals[localTop - 2]);
                    break;

                case (byte) 0x0f:
                    // [a, b] becomes [b, a, b].
                    pushOperand(operandStack[stackTop - 1]);
                    operandStack[stackTop - 2] = operandStack[stackTop - 3];
                    operandStack[stackTop - 3] = operandStack[stackTop - 1];
                    break;

                case (byte) 0x10:
                    // Same shuffle on the ref stack: [a, b] becomes [b, a, b].
                    push(locals[localTop - 1]);
                    locals[localTop - 2] = locals[localTop - 3];
                    locals[localTop - 3] = locals[localTop - 1];
                    break;

                case (byte) 0x11:
                    // [a, b, c] becomes [c, a, b, c].
                    push(locals[localTop - 1]);
                    locals[localTop - 2] = locals[localTop - 3];
                    locals[localTop - 3] = locals[localTop - 4];
                    locals[localTop - 4] = locals[localTop - 1];
                    break;

                case (byte) 0x12:
                    stackTop--;
                    break;

                case (byte) 0x13:
                    localTop--;
                    break;

                case (byte) 0x14:
                    push(frameRef);
                    break;

                case (byte) 0x15:
                    // Int local by byte index from stackBase. Arguments start at stackBase because
                    // enterFrame lowers it over them.
                    pushOperand(operandStack[stackBase + code[++pc]]);
                    break;

                case (byte) 0x16:
                    pushOperand(operandStack[stackBase]);
                    break;

                case (byte) 0x17:
                    pushOperand(operandStack[stackBase + 1]);
                    break;

                case (byte) 0x18:
                    pushOperand(operandStack[stackBase + 2]);
                    break;

                case (byte) 0x19:
                    operandStack[stackBase + code[++pc]] = popOperand();
                    break;

                case (byte) 0x1a:
                    operandStack[stackBase] = popOperand();
                    break;

                case (byte) 0x1b:
                    operandStack[stackBase + 1] = popOperand();
                    break;

                case (byte) 0x1c:
                    operandStack[stackBase + 2] = popOperand();
                    break;

                case (byte) 0x1d:
                    push(locals[localBase + code[++pc]]);
                    break;

                case (byte) 0x1e:
                    push(locals[localBase]);
                    break;

                case (byte) 0x1f:
                    push(locals[localBase + 1]);
                    break;

                case (byte) 0x20:
                    push(locals[localBase + 2]);
                    break;

                case (byte) 0x21:
                    locals[localBase + code[++pc]] = pop();
                    break;

                case (byte) 0x22:
                    locals[localBase] = pop();
                    break;

                case (byte) 0x23:
                    locals[localBase + 1] = pop();
                    break;

                case (byte) 0x24:
                    locals[localBase + 2] = pop();
                    break;

                case (byte) 0x25:
                    pushOperand(constTable[code[++pc] & 0xff]);
                    break;

                case (byte) 0x26:
                    constTable[code[++pc] & 0xff] = popOperand();
                    break;

                case (byte) 0x27:
                    push(constTable[code[++pc] & 0xff]);
                    break;

                case (byte) 0x28:
                    constTable[code[++pc] & 0xff] = pop();
                    break;

                case (byte) 0x29:
                    pushOperand(readWordAt(pop(), code[++pc] & 0xff));
                    break;

                case (byte) 0x2a:
                    writeField(pop(), code[++pc] & 0xff, popOperand());
                    break;

                case (byte) 0x2b:
                    locals[localTop - 1] = readWordAt(locals[localTop - 1], code[++pc] & 0xff);
                    break;

                case (byte) 0x2c: {
                    int value = pop();
                    writeEntry(pop(), code[++pc] & 0xff, value);
                    break;
                }

                case (byte) 0x2d:
                    pushOperand(readWordAt(frameRef, code[++pc] & 0xff));
                    break;

                case (byte) 0x2e: {
                    int value = popOperand();
                    writeField(frameRef, code[++pc] & 0xff, value);
                    break;
                }

                case (byte) 0x2f:
                    push(readWordAt(frameRef, code[++pc] & 0xff));
                    break;

                case (byte) 0x30: {
                    int value = pop();
                    writeEntry(frameRef, code[++pc] & 0xff, value);
                    break;
                }

                case (byte) 0x31:
                    lastPc = pc;
                    execSpecial(-(((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)) - 1);
                    break;

                case (byte) 0x32:
                    lastPc = pc;
                    enterFrame(0, pc + ((code[++pc] << 8) | (code[++pc] & 0xff)));
                    break;

                case (byte) 0x33: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    enterFrame(ref, pc + ((code[++pc] << 8) | (code[++pc] & 0xff)));
                    break;
                }

                case (byte) 0x34: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    enterFrame(ref, readSlot(ref, code[++pc] & 0xff));
                    break;
                }

                case (byte) 0x35: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    int offset = lookupRef(ref, code[++pc], code[++pc] & 0xff);
                    if (offset < 0) {
                        push(ref);
                        execSpecial(offset);
                    } else {
                        enterFrame(ref, offset);
                    }
                    break;
                }

                case (byte) 0x36: {
                    lastPc = pc;
                    int ref = pop();
                    checkRef(ref);
                    // Calls a bound pair: word 1 is the code offset and word 0 the receiver. A
                    // negative offset is a native id, and a zero receiver is not pushed.
                    int offset = readWordAt(ref, 1);
                    if (offset < 0) {
                        int result = readWordAt(ref, 0);
                        if (result != 0) {
                            push(result);
                        }
                        execSpecial(offset);
                    } else {
                        enterFrame(readWordAt(ref, 0), offset);
                    }
                    break;
                }

                case (byte) 0x37: {
                    lastPc = pc;
                    int value = popOperand();
                    // new: the operand is the class's constTable index. The cell size sits at
                    // index - 1, and the index itself is the type tag.
                    accumulator = allocCell(constTable[value - 1], value);
                    // First entry of the first method-table group, the same slot readSlot(ref, 0)
                    // gives.
                    int target = constTable[constTable[value + 1]];
                    // A native constructor gets the object pushed before the call and again after
                    // it.
                    if (target < 0) {
                        push(accumulator);
                        execSpecial(target);
                        push(accumulator);
                    } else {
                        int size = refArgCount(target);
                        // Opens a gap under the constructor's ref arguments and puts the object
                        // there. enterFrame lowers localBase over the arguments only, so the
                        // object stays on the caller's stack after the return cuts localTop back.
                        // With localTop 10 and 2 ref args, the args move to 9 and 10, the object
                        // goes to 8, and localBase becomes 9.
                        int at = localTop++ - size;
                        System.arraycopy(locals, at, locals, at + 1, size);
                        locals[at] = accumulator;
                        enterFrame(accumulator, target);
                    }
                    // Clearing accumulator ends its role as a collector root.
                    accumulator = 0;
                    break;
                }

                case (byte) 0x38:
                    internPair(pc + ((code[++pc] << 8) | (code[++pc] & 0xff)));
                    push(resultSlot);
                    resultSlot = 0;
                    break;

                case (byte) 0x39:
                    accumulator = pop();
                    checkRef(accumulator);
                    internPair(pc + ((code[++pc] << 8) | (code[++pc] & 0xff)));
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0x3a:
                    accumulator = pop();
                    checkRef(accumulator);
                    internPair(readSlot(accumulator, code[++pc] & 0xff));
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0x3b:
                    accumulator = pop();
                    checkRef(accumulator);
                    internPair(readSlot(accumulator, ((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff)));
                    push(resultSlot);
                    resultSlot = 0;
                    accumulator = 0;
                    break;

                case (byte) 0x3c:
                    returnFromCall();
                    if (pc < 0) {
                        onReturn();
                        return;
                    }
                    break;

                case (byte) 0x3d: {
                    int value = peekOperand();
                    returnFromCall();
                    pushOperand(value);
                    if (pc < 0) {
                        return;
                    }
                    break;
                }

                case (byte) 0x3e: {
                    int value = peek();
                    returnFromCall();
                    push(value);
                    if (pc < 0) {
                        return;
                    }
                    break;
                }

                case (byte) 0x3f:
                    // The array index is evaluated first, so --stackTop happens before the right
                    // side reads the old top. [7, 3] with the subtract opcode leaves [4].
                    operandStack[--stackTop - 1] += operandStack[stackTop];
                    break;

                case (byte) 0x40:
                    operandStack[--stackTop - 1] -= operandStack[stackTop];
                    break;

                case (byte) 0x41:
                    operandStack[--stackTop - 1] *= operandStack[stackTop];
                    break;

                case (byte) 0x42:
                    // A zero divisor throws ArithmeticException, reported as error 16; MIN_VALUE /
                    // -1 wraps without error.
                    operandStack[--stackTop - 1] /= operandStack[stackTop];
                    break;

                case (byte) 0x43:
                    operandStack[--stackTop - 1] %= operandStack[stackTop];
                    break;

                case (byte) 0x44:
                    operandStack[--stackTop - 1] &= operandStack[stackTop];
                    break;

                case (byte) 0x45:
                    operandStack[--stackTop - 1] |= operandStack[stackTop];
                    break;

                case (byte) 0x46:
                    operandStack[--stackTop - 1] ^= operandStack[stackTop];
                    break;

                case (byte) 0x47:
                    // Java uses only the low five bits of the shift count.
                    operandStack[--stackTop - 1] <<= operandStack[stackTop];
                    break;

                case (byte) 0x48:
                    operandStack[--stackTop - 1] >>= operandStack[stackTop];
                    break;

                case (byte) 0x49:
                    operandStack[--stackTop - 1] >>>= operandStack[stackTop];
                    break;

                case (byte) 0x4a:
                    // Reference identity, not content equality.
                    pushOperand(pop() == pop() ? 1 : 0);
                    break;

                case (byte) 0x4b:
                    pushOperand(pop() == pop() ? 0 : 1);
                    break;

                case (byte) 0x4c:
                    pushOperand(popOperand() == popOperand() ? 1 : 0);
                    break;

                case (byte) 0x4d:
                    pushOperand(popOperand() != popOperand() ? 1 : 0);
                    break;

                case (byte) 0x4e:
                    pushOperand(popOperand() <= popOperand() ? 1 : 0);
                    break;

                case (byte) 0x4f:
                    pushOperand(popOperand() < popOperand() ? 1 : 0);
                    break;

                case (byte) 0x50:
                    pushOperand(popOperand() >= popOperand() ? 1 : 0);
                    break;

                case (byte) 0x51:
                    pushOperand(popOperand() > popOperand() ? 1 : 0);
                    break;

                case (byte) 0x52:
                    // Short branch: the offset is relative to its own byte, and the pre-increment
                    // adds one. An opcode at 50 with offset 10 resumes at 62.
                    pc++;
                    pc += code[pc];
                    break;

                case (byte) 0x53:
                    pc++;
                    if (popOperand() == 0) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x54:
                    pc++;
                    if (popOperand() != 0) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x55:
                    pc++;
                    // Long branch from the first offset byte, plus one: an opcode at 100 with
                    // offset 32 resumes at 134.
                    pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    break;

                case (byte) 0x56:
                    if (popOperand() == 0) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        // Not taken: skip both operand bytes.
                        pc += 2;
                    }
                    break;

                case (byte) 0x57:
                    if (popOperand() != 0) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x58:
                    operandStack[stackTop - 1] = operandStack[stackTop - 1] != 0 ? 1 : 0;
                    break;

                case (byte) 0x59:
                    // Boxes an int through markTable, so equal values share one cell.
                    storeTag(popOperand());
                    push(resultSlot);
                    resultSlot = 0;
                    break;

                case (byte) 0x5a:
                    // A null reference unboxes to 0 instead of failing.
                    pushOperand(deref(pop()));
                    break;

                case (byte) 0x5b: {
                    int first = pop();
                    int second = pop();
                    push(first);
                    push(second);
                    break;
                }

                case (byte) 0x5c: {
                    int first = operandStack[stackTop - 1];
                    operandStack[stackTop - 1] = operandStack[stackTop - 2];
                    operandStack[stackTop - 2] = first;
                    break;
                }

                case (byte) 0x5d:
                    // String literals follow the int constants in constTable, starting at
                    // stringBase.
                    push(constTable[stringBase + (((code[++pc] & 0xff) << 8) | (code[++pc] & 0xff))]);
                    break;

                case (byte) 0x5e:
                    operandStack[stackTop - 1] = isInstance(pop(), operandStack[stackTop - 1]) ? 1 : 0;
                    break;

                case (byte) 0x5f:
                    pc++;
                    if (pop() != pop()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x60:
                    pc++;
                    if (pop() == pop()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x61:
                    pc++;
                    if (popOperand() != popOperand()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x62:
                    pc++;
                    if (popOperand() == popOperand()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x63:
                    pc++;
                    if (popOperand() > popOperand()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x64:
                    pc++;
                    if (popOperand() >= popOperand()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x65:
                    pc++;
                    if (popOperand() < popOperand()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x66:
                    pc++;
                    if (popOperand() <= popOperand()) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x67:
                    if (pop() != pop()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x68:
                    if (pop() == pop()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x69:
                    if (popOperand() != popOperand()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x6a:
                    if (popOperand() == popOperand()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x6b:
                    if (popOperand() > popOperand()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x6c:
                    if (popOperand() >= popOperand()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x6d:
                    if (popOperand() < popOperand()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x6e:
                    if (popOperand() <= popOperand()) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x6f:
                    operandStack[stackTop - 1]++;
                    break;

                case (byte) 0x70:
                    operandStack[stackTop - 1]--;
                    break;

                case (byte) 0x71: {
                    // Table switch. The low key is read from the four bytes after the opcode, but
                    // pc is not moved past them. Every jump lands at the opcode address plus
                    // offset plus one.
                    int start = Utf8Codec.readInt(code, pc + 1);
                    // The table lives in the data area after codeEnd, at a position taken from the
                    // int stack.
                    int fieldEnd = codeEnd + popOperand() - 5;
                    int target = popOperand();
                    // Layout: entry count, a kind byte (1 means one-byte offsets), the default
                    // offset, then one offset per key. One fewer key than the stored count is
                    // checked.
                    int count = Utf8Codec.readInt(code, fieldEnd);
                    fieldEnd += 4;
                    int isByte = (code[fieldEnd] == ((byte) 0x01)) ? 1 : 0;
                    fieldEnd++;
                    count--;
                    // rel is the key's index: low key 10 and value 12 give entry 2.
                    int rel = target - start;
                    if (isByte != 0) {
                        int defaultOff = code[fieldEnd] & 0xff;
                        if (rel >= 0 && rel < count) {
                            int hit = code[fieldEnd + 1 + rel] & 0xff;
                            // A zero offset means no case, so the default applies.
                            pc += hit == 0 ? defaultOff : hit;
                        } else {
                            pc += defaultOff;
                        }
                    } else {
                        int defaultOff = Utf8Codec.readUnsignedShort(code, fieldEnd);
                        if (rel >= 0 && rel < count) {
                            int hit = Utf8Codec.readUnsignedShort(code, fieldEnd + 2 + rel * 2);
                            pc += hit == 0 ? defaultOff : hit;
                        } else {
                            pc += defaultOff;
                        }
                    }
                    break;
                }

                case (byte) 0x72: {
                    int tableEnd = codeEnd + popOperand() - 5;
                    int target = popOperand();
                    int entries = Utf8Codec.readInt(code, tableEnd);
                    tableEnd += 4;
                    // Kind byte: higher bits equal to 1 select one-byte offsets, and the low three
                    // bits give the key width in bytes.
                    int wide = ((code[tableEnd] >> 3) == 1) ? 1 : 0;
                    int keySize = code[tableEnd] & 0x07;
                    tableEnd++;
                    // Each entry is a key followed by its offset, so 2-byte keys with 2-byte
                    // offsets give a stride of 4.
                    int stride = keySize + (wide != 0 ? 1 : 2);
                    int fallback;
                    if (wide != 0) {
                        fallback = code[tableEnd] & 0xff;
                        tableEnd++;
                    } else {
                        fallback = Utf8Codec.readUnsignedShort(code, tableEnd);
                        tableEnd += 2;
                    }
                    entries--;
                    // Binary search over keys sorted ascending as signed values.
                    int lo = 0;
                    int hi = entries - 1;
                    int mid = 0;
                    switch (keySize) {
                    case 1:
                        while (lo <= hi) {
                            mid = (lo + hi) / 2;
                            byte keyByte = code[tableEnd + mid * stride];
                            if (keyByte > target) {
                                hi = mid - 1;
                            } else if (keyByte >= target) {
                                break;
                            } else {
                                lo = mid + 1;
                            }
                        }
                        break;

                    case 2:
                        while (lo <= hi) {
                            mid = (lo + hi) / 2;
                            int keyVal = Utf8Codec.readShort(code, tableEnd + mid * stride);
                            if (keyVal > target) {
                                hi = mid - 1;
                            } else if (keyVal >= target) {
                                break;
                            } else {
                                lo = mid + 1;
                            }
                        }
                        break;

                    case 3:
                        while (lo <= hi) {
                            mid = (lo + hi) / 2;
                            int keyVal = Utf8Codec.readMedium(code, tableEnd + mid * stride);
                            if (keyVal > target) {
                                hi = mid - 1;
                            } else if (keyVal >= target) {
                                break;
                            } else {
                                lo = mid + 1;
                            }
                        }
                        break;

                    case 4:
                        while (lo <= hi) {
                            mid = (lo + hi) / 2;
                            int keyVal = Utf8Codec.readInt(code, tableEnd + mid * stride);
                            if (keyVal > target) {
                                hi = mid - 1;
                            } else if (keyVal >= target) {
                                break;
                            } else {
                                lo = mid + 1;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // lo > hi means the search ended without a match.
                    if (lo > hi) {
                        pc += fallback;
                    } else if (wide != 0) {
                        pc += code[tableEnd + mid * stride + keySize] & 0xff;
                    } else {
                        pc += Utf8Codec.readUnsignedShort(code, tableEnd + mid * stride + keySize);
                    }
                    break;
                }

                case (byte) 0x73:
                    if (pop() != 0) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x74:
                    if (pop() == 0) {
                        pc++;
                        pc += (code[pc] << 8) | (code[pc + 1] & 0xff);
                    } else {
                        pc += 2;
                    }
                    break;

                case (byte) 0x75:
                    pc++;
                    if (pop() != 0) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x76:
                    pc++;
                    if (pop() == 0) {
                        pc += code[pc];
                    }
                    break;

                case (byte) 0x77:
                    operandStack[stackTop - 1] = operandStack[stackTop - 1] == 0 ? 1 : 0;
                    break;

                case (byte) 0x78:
                    operandStack[stackTop - 1] *= -1;
                    break;

                case (byte) 0x79:
                    if (pop() != pop()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x7a:
                    if (pop() == pop()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x7b:
                    if (popOperand() != popOperand()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x7c:
                    if (popOperand() == popOperand()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x7d:
                    if (popOperand() > popOperand()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x7e:
                    if (popOperand() >= popOperand()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                case (byte) 0x7f:
                    if (popOperand() < popOperand()) {
                        returnFromCall();
                        if (pc < 0) {
                            onReturn();
                            return;
                        }
                    }
                    break;

                default:
                    break;
                }
            } catch (ArithmeticException e) {
                // Host exceptions become VM error objects by type code, then the handler table is
                // searched.
                buildError(16, e.getMessage());
                dispatchException(e);
            } catch (ArrayIndexOutOfBoundsException e) {
                buildError(17, e.getMessage());
                dispatchException(e);
            } catch (NullPointerException e) {
                buildError(22, e.getMessage());
                dispatchException(e);
            } catch (IllegalArgumentException e) {
                buildError(20, e.getMessage());
                dispatchException(e);
            } catch (ClassCastException e) {
                buildError(19, e.getMessage());
                dispatchException(e);
            } catch (OutOfMemoryError e) {
                handleOutOfMemory();
                dispatchException(e);
            } catch (StringIndexOutOfBoundsException e) {
                buildError(25, e.getMessage());
                dispatchException(e);
            } catch (IndexOutOfBoundsException e) {
                buildError(21, e.getMessage());
                dispatchException(e);
            } catch (Exception e) {
                // buildError sets errorRef before its exception is thrown, so a nonzero errorRef
                // means the VM error already exists.
                if (errorRef == 0) {
                    buildError(11, e.toString());
                }
                dispatchException(e);
            }
            // After dispatch pc holds the handler's stored address, so the pre-increment starts at
            // the byte after it. An uncaught error leaves pc < 0: the entry frame is gone.
            if (pc < 0) {
                onReturn();
                return;
            }
            op = code[++pc];
        }
    }

    // Marks reachable objects, compacts both heaps and rewrites all references.
    public void collect(int level, int[] roots) {
        inGc = true;
        gcCount++;
        cleanCount = 0;
        dirtyCount = 0;
        // Negative levels count as 0. Weak cells tagged resultTag whose level is above gcLevel are
        // kept as strong.
        gcLevel = (level >= 0) ? level : 0;
        // roots must be sorted ascending for containsSorted.
        liveRoots = roots;
        callback.beforeCollect();
        // Fields that may hold a word reference across an allocation are roots. They are marked
        // here and rewritten after the forwarding pass.
        markRef(frameRef);
        markRef(errorRef);
        markRef(accumulator);
        markRef(phase);
        markRef(pendingRef);
        markRef(lengthSlot);
        markRef(tableRef);
        markRef(resultRef);
        markRef(chainHead);
        markRef(spareRef);
        markRef(resultSlot);
        // These three hold byte-heap addresses and use the byte block's own mark.
        markSpecial(bufferRef);
        markSpecial(argRef);
        markSpecial(argRef2);
        // Only the live part of the ref stack is scanned; slots above localTop are ignored.
        markRefs(locals, 0, localTop);
        // Only the first staticCount constTable entries hold references.
        markRefs(constTable, 0, staticCount);
        // The out-of-memory error is a load-time cell, but its message is movable.
        markRef(readWordAt(keyRef, 0));

        // Each saved frame's receiver sits in the first of its five words.
        for (int i = 0; i < callDepth; i += 5) {
            markRef(callStack[i]);
        }
        // The load-time page was cut to its used length during load, so the page length is also
        // the end of the last load-time cell.
        int limit = (markStart & ~0x7fff) + heap[markStart >>> 15].length;

        for (int i = markStart; i < limit; i += readTag(i - 3) + 3) {
            markRef(i);
        }
        // Order matters. First strong marking, then the ephemerons. Then unmarked keys are dropped
        // from the three intern tables. Only after that does a second drain mark the surviving
        // bucket arrays and chain entries. Compacting earlier would drop keys that are reachable
        // only through an ephemeron.
        markRoots();
        resolveAll();
        compactTable(markTable);
        compactTable(nameTable);
        compactTable(strTable);
        markRoots();

        Hashtable oldMap = null;
        Hashtable newMap = null;

        // The map is rebuilt under the new addresses. While referenceMap is null, checkRef skips
        // its map test and allocCell records nothing.
        if (referenceMap != null) {
            oldMap = referenceMap;
            newMap = new Hashtable();
            referenceMap = null;
        }

        // First pass over the movable word pages assigns each marked cell its new address, sliding
        // cells toward wordLimit in address order. The forwarding address replaces the mark word,
        // so every reference can be rewritten before anything moves.
        int writePos = wordLimit;

        for (int pageIdx = wordLimit >>> 15; heap[pageIdx] != null; pageIdx++) {
            int[] page = heap[pageIdx];
            int size;

            // Cells are packed from the page start, and a zero tag marks the end of the used part.
            for (int off = 0; off + 3 <= 0x8000; off += size + 3) {
                size = page[off + 3 - 3];
                int tag = page[off + 3 - 1];

                if (tag == 0) {
                    break;
                }
                if (page[off + 3 - 2] != 0) {
                    int step = size;
                    // Array cells shrink to their used length plus the length word. A cacheTag
                    // array of capacity 16 holding 5 elements moves as 6 words.
                    if ((tag == cacheTag) || (tag == nullTag)) {
                        step = page[off + 3 + 0] + 1;
                    }
                    // A cell never straddles a page. If it would, the write position skips to the
                    // next page start.
                    if ((writePos >>> 15) != (((writePos + 3 + step) - 1) >> 15)) {
                        writePos = ((writePos >>> 15) + 1) << 15;
                    }
                    page[off + 3 - 2] = writePos + 3;

                    // Host-object wrapper cells report their move to the callback.
                    if ((((pageIdx << 15) + off) != writePos) && isRefTag(tag)) {
                        callback.onMoved(((pageIdx << 15) + off + 3), (writePos + 3));
                    }
                    if (newMap != null) {
                        newMap.put(new Integer(writePos + 3), oldMap.get(new Integer(((pageIdx << 15) + off + 3))));
                    }
                    writePos += step + 3;
                } else if (isRefTag(tag)) {
                    finalizeCount++;
                    callback.onReleased(objects[page[off + 3 + 0]]);
                    objects[page[off + 3 + 0]] = null;
                }
            }
        }
        // Cells larger than a page sit alone on their own pages. lastPage ends so that
        // heap[lastPage - 2] is the first empty slot above the occupied run, and live large pages
        // are renumbered from lastPage on, in order.
        int lastPage;
        for (lastPage = relocHead; heap[lastPage - 2] == null; lastPage--) {}
        for (; heap[lastPage - 2] != null; lastPage++) {}
        int relocCursor = lastPage << 15;

        for (int pageIdx = relocHead; pageIdx < heap.length && heap[pageIdx] != null; pageIdx++) {
            int[] page = heap[pageIdx];
            // page[1] is the mark word of the page's single cell, whose address is the page start
            // plus 3. A dead large cell drops its page at once.
            if (page[1] != 0) {
                page[1] = relocCursor + 3;
                if (newMap != null) {
                    newMap.put(new Integer((relocCursor + 3)), oldMap.get(new Integer(((pageIdx << 15) + 3))));
                }
                relocCursor += 0x8000;
            } else {
                heap[pageIdx] = null;
            }
        }
        // Same forwarding pass for byte blocks above byteBase. A block is marked when either of
        // its first two header bytes is nonzero. Every allocation sets header byte 2, so all three
        // bytes zero means the end of the used part of the page.
        int bytePos = byteBase;

        for (int pageIdx = byteBase >>> 14; bytePages[pageIdx] != null; pageIdx++) {
            byte[] page = bytePages[pageIdx];
            int size;

            for (int off = 0; off + 6 <= 0x4000; off += size + 6) {
                size = Utf8Codec.readUnsignedMedium(page, off + 3);

                if ((page[off] == 0) && (page[off + 1] == 0)) {
                    if (page[off + 2] == 0) {
                        break;
                    }
                } else {
                    // Byte blocks never straddle a page either.
                    if ((bytePos >>> 14) != (((bytePos + 6 + size) - 1) >> 14)) {
                        bytePos = ((bytePos >>> 14) + 1) << 14;
                    }
                    // The new address overwrites the three mark bytes.
                    Utf8Codec.writeMedium(bytePos, page, off);
                    bytePos += size + 6;
                }
            }
        }
        int bytePage;
        for (bytePage = pageLimit; bytePages[bytePage - 2] == null; bytePage--) {}
        for (; bytePages[bytePage - 2] != null; bytePage++) {}
        int byteRelocCursor = bytePage << 14;

        // Blocks larger than a byte page sit alone on pages from pageLimit on. A page whose first
        // two header bytes are zero is unmarked and is dropped.
        for (int pageIdx = pageLimit; pageIdx < bytePages.length && bytePages[pageIdx] != null; pageIdx++) {
            byte[] page = bytePages[pageIdx];
            if ((page[0] == 0) && (page[1] == 0)) {
                bytePages[pageIdx] = null;
            } else {
                Utf8Codec.writeMedium(byteRelocCursor, page, 0);
                byteRelocCursor += 0x4000;
            }
        }
        // bufferBytes may name a page whose blocks are about to slide, so it is dropped. The next
        // allocation sets it again.
        bufferBytes = null;
        callback.afterCollect();
        // Second pass rewrites every reference through the forwarding words while all cells still
        // sit at their old addresses.
        relocateNode(markTable);
        relocateNode(nameTable);
        relocateNode(strTable);
        frameRef = mapAddress(frameRef);
        errorRef = mapAddress(errorRef);
        accumulator = mapAddress(accumulator);
        phase = mapAddress(phase);
        pendingRef = mapAddress(pendingRef);
        lengthSlot = mapAddress(lengthSlot);
        tableRef = mapAddress(tableRef);
        resultRef = mapAddress(resultRef);
        chainHead = mapAddress(chainHead);
        spareRef = mapAddress(spareRef);
        resultSlot = mapAddress(resultSlot);
        // Byte-heap roots are translated through the forwarding bytes rather than through mark
        // words.
        bufferRef = translate(bufferRef);
        argRef = translate(argRef);
        argRef2 = translate(argRef2);
        fixRefs(locals, 0, localTop);
        fixRefs(constTable, 0, staticCount);

        for (int i = 0; i < callDepth; i += 5) {
            callStack[i] = mapAddress(callStack[i]);
        }

        // Load-time cells never move, but their fields may point into the movable heap.
        for (int i = markStart; i < limit; i += readTag(i - 3) + 3) {
            relocateNode(i);
        }

        for (int pageIdx = wordLimit >>> 15; heap[pageIdx] != null; pageIdx++) {
            int[] page = heap[pageIdx];
            for (int off = 0; (off + 3 <= 0x8000) && page[(off + 3) - 1] != 0; off += page[(off + 3) - 3] + 3) {
                if (page[(off + 3) - 2] != 0) {
                    relocateNode(((pageIdx << 15) + off + 3));
                }
            }
        }

        // Large cells are rewritten in place; their pages are renumbered only after the small
        // cells move.
        for (int pageIdx = relocHead; pageIdx < heap.length; pageIdx++) {
            int[] page = heap[pageIdx];
            if ((page != null) && (page[1] != 0)) {
                relocateNode(((pageIdx << 15) + 3));
            }
        }
        // Third pass moves the cells. wordCursor follows the end of the last moved cell and
        // becomes the new allocation point.
        wordCursor = wordLimit;

        int wordPage = wordLimit >>> 15;

    pageLoop:
        while (heap[wordPage] != null) {
            int off = 0;
            int[] page = heap[wordPage];
            while (true) {
                if (off + 3 <= 0x8000) {
                    if (page[(off + 3) - 1] != 0) {
                        int size = page[(off + 3) - 3];

                        if (page[(off + 3) - 2] != 0) {
                            int step = size;
                            int tag = page[(off + 3) - 1];
                            // The shrunk size is written back so the copy and the next scan use
                            // it.
                            if ((tag == cacheTag) || (tag == nullTag)) {
                                step = page[(off + 3) + 0] + 1;
                                page[(off + 3) - 3] = step;
                            }
                            int dest = page[(off + 3) - 2] - 3;
                            // The mark word is cleared before copying, so moved cells start the
                            // next collection unmarked.
                            page[(off + 3) - 2] = 0;

                            wordCursor = ((dest + 3) + step);

                            // A destination never lies after its source, because cells slide
                            // toward lower addresses. Copying in address order therefore never
                            // overwrites a cell that has not moved yet, and System.arraycopy
                            // handles overlap within one page.
                            if (((wordPage << 15) + off) != dest) {
                                System.arraycopy(page, off, pageOf(dest), offsetOf(dest), step + 3);
                            }
                        }
                        off += size + 3;
                        continue;
                    }
                    // A page that was already empty at offset 0 is released with every page after
                    // it, but only if it starts more than 15000 words past the current end. Nearer
                    // pages are kept.
                    if ((off == 0) && (((wordPage << 15) - wordCursor) > 15000)) {
                        clearPages(wordPage);

                        break;
                    }
                }
                // Zero the page from the new end on, or the whole page if the end lies before it,
                // so the zero-tag end marker holds for the next scan.
                if (wordCursor < ((wordPage << 15) + 0x8000)) {
                    if (wordCursor < (wordPage << 15)) {
                        Utf8Codec.clearInts(page, 0, page.length);
                    } else {
                        Utf8Codec.clearInts(page, offsetOf(wordCursor), page.length - offsetOf(wordCursor));
                    }
                }
                wordPage++;

                continue pageLoop;
            }
            break;
        }
        lastWordPage = wordCursor;

        // Swap each large page into its assigned slot. i is stepped back so the page displaced
        // into slot i is examined too. Clearing page[1] leaves the cell unmarked.
        for (int i = relocHead; i < heap.length; i++) {
            int[] page = heap[i];

            if (page != null) {
                int target = page[1] >>> 15;

                if (target != 0) {
                    page[1] = 0;
                    heap[i--] = (target < heap.length) ? heap[target] : null;
                    heap[target] = page;
                }
            }
        }
        // Large-cell allocation resumes at the first renumbered slot.
        relocHead = lastPage;

        if (newMap != null) {
            referenceMap = newMap;
        }
        // Third pass over bytes, mirroring the word pass. Each marked block is copied to its
        // forwarding address with its header reset to unmarked but allocated (0, 0, 1).
        byteLimit = byteBase;

        int bytePageIdx = byteBase >>> 14;

    byteLoop:
        while (bytePages[bytePageIdx] != null) {
            int off = 0;
            byte[] page = bytePages[bytePageIdx];
            while (true) {
                if (off + 6 <= 0x4000) {
                    int size = Utf8Codec.readUnsignedMedium(page, off + 3);

                    if ((page[off] != 0) || (page[off + 1] != 0)) {
                        int target = Utf8Codec.readUnsignedMedium(page, off);
                        byte[] targetPage = pageBytes(target);
                        int targetOff = byteOffset(target);
                        targetPage[targetOff] = 0;
                        targetPage[targetOff + 1] = 0;
                        targetPage[targetOff + 2] = 1;
                        byteLimit = (target + 6) + size;

                        if (((bytePageIdx << 14) + off) != target) {
                            // Only the length and data are copied; the three mark bytes were just
                            // written at the target.
                            System.arraycopy(page, off + 3, targetPage, targetOff + 3, (size + 6) - 3);
                        }
                        off += size + 6;

                        continue;
                    }
                    // An unmarked but allocated block is skipped, and its space is reclaimed by
                    // the slide.
                    if (page[off + 2] != 0) {
                        off += size + 6;

                        continue;
                    }
                    // Empty byte pages more than 2000 bytes past the new end are released together
                    // with all pages after them.
                    if ((off == 0) && (((bytePageIdx << 14) - byteLimit) > 2000)) {
                        clearBytePages(bytePageIdx);
                        break;
                    }
                }
                if (byteLimit < ((bytePageIdx << 14) + 0x4000)) {
                    if (byteLimit < (bytePageIdx << 14)) {
                        Utf8Codec.clearBytes(page, 0, page.length);
                    } else {
                        Utf8Codec.clearBytes(page, byteOffset(byteLimit), page.length - byteOffset(byteLimit));
                    }
                }
                bytePageIdx++;

                continue byteLoop;
            }
            break;
        }

        // Large byte pages: clear the mark bytes and swap each live page into its forwarding slot,
        // re-examining the page displaced into slot i.
        for (int i = pageLimit; i < bytePages.length; i++) {
            byte[] page = bytePages[i];

            if (page != null) {
                int target = Utf8Codec.readUnsignedMedium(page, 0) >>> 14;
                page[0] = 0;
                page[1] = 0;

                if (target != 0) {
                    bytePages[i--] = (target < bytePages.length) ? bytePages[target] : null;
                    bytePages[target] = page;
                }
            }
        }
        pageLimit = bytePage;

        // Best effort prefetch. When the word cursor is past offset 0x58f0 (22768 of 32768), or
        // the byte limit is past 0x3c18 (15384 of 16384), the next page is allocated now. A
        // failure here is ignored and left to the allocation retries.
        try {
            if (((wordCursor & 0x00007fff) >= 0x58f0) && (pageOf(wordCursor + 0x8000) == null)) {
                growPages((wordCursor + 0x8000) >>> 15);
            }
            if (((byteLimit & 0x00003fff) >= 0x3c18) && (pageBytes(byteLimit + 0x4000) == null)) {
                allocPage((byteLimit + 0x4000) >>> 14);
            }
        } catch (Throwable e) {}

        liveRoots = null;
        ready = true;
        inGc = false;
    }

    /**
     * Drops every transient root, so cells held only here can be collected. bufferRef and the two
     * arg fields are byte-heap roots.
     */
    private void resetExceptionState() {
        errorRef = 0;
        accumulator = 0;
        phase = 0;
        resultRef = 0;
        chainHead = 0;
        spareRef = 0;
        resultSlot = 0;
        bufferRef = 0;
        argRef = 0;
        argRef2 = 0;
    }

    public void resetValue() {
        bufferRef = 0;
    }

    public int takeResult() {
        int value = resultRef;
        resultRef = 0;

        return value;
    }

    public void onLoad(int ref, int offset, int length) {
    }

    public void onStore(int ref, int offset, int length) {
    }

    public void onFlush() {
    }

    public int getAccumulator() {
        return accumulator;
    }

    public void onYield() {
    }

    public Object[] getObjects() {
        return objects;
    }

    public int getClassEntry(int index) {
        return entryPoints[index];
    }

    private void onReturn() {
    }

    public int getRootRef() {
        return rootRef;
    }

    public int readWord(int ref) {
        return readWordAt(ref, 0);
    }

    public void onWrite(int ref, int value) {
    }

    /**
     * Interns the cell in resultSlot into table. On a match resultSlot is replaced by the existing
     * cell; otherwise the cell is linked in. hashSlot is the word of the key that holds its hash.
     * markTable keys compare by word 0, and the other tables compare string bytes.
     */
    private void internRef(int table, int hashSlot) {
        // chainHead is a collector root, so the bucket array stays current if growHash or linkRef
        // allocate.
        chainHead = readWordAt(table, 0);

        int capacity = growHash(table, hashSlot);
        // Capacity is a power of two, so masking gives the bucket: hash 37 with capacity 16 lands
        // in bucket 5.
        int index = readWordAt(resultSlot, hashSlot) & (capacity - 1);

        for (int node = pageOf(chainHead)[offsetOf(chainHead) + index]; node != 0; node = readWordAt(node, 1)) {
            int candidate = readWordAt(node, 0);
            if (table == markTable ? readWordAt(resultSlot, 0) == readWordAt(candidate, 0) : equalContent(resultSlot, candidate)) {
                resultSlot = candidate;
                chainHead = 0;

                return;
            }
        }
        linkRef(table, index);
        chainHead = 0;
    }

    private void checkCast(int ref, int type) {
        if ((ref != 0) && !isInstance(ref, type)) {
            int typeId = readWordAt(ref, -1);
            String s = new StringBuffer().append("unknown(").append(typeId).append(")").toString();
            String s1 = new StringBuffer().append(s).append("@").append(Integer.toString(ref, 16)).append(" cannot be cast to ").toString();
            throw buildError(19, new StringBuffer().append(s1).append("unknown(").append(type).append(")").toString());
        }
    }

    /**
     * Rewrites an ordinary object's reference fields run by run, using the same layout chain as
     * fillChain.
     */
    private void releaseChain(int ref, int head) {
        int next;
        for (; head != 0; head = next) {
            next = constTable[head + 0];
            fixRefs(pageOf(ref), offsetOf(ref) + ((next != 0) ? constTable[next - 1] : 0), constTable[head - 2]);
        }
    }

    /**
     * Null raises error 22. With referenceMap on, a movable address that was never allocated or
     * did not survive a collection is fatal.
     */
    public void checkRef(int ref) {
        if (ref == 0) {
            throw buildError(22, null);
        }
        if ((referenceMap != null) && (ref >= wordLimit) && referenceMap.get(new Integer(ref)) == null) {
            throw fatal(new StringBuffer().append("Invalid reference, i=").append(ref).toString());
        }
    }

    /**
     * The range [offset, offset + length) must lie within 0..size; zero length at offset == size
     * passes.
     */
    private void checkBounds(int size, int offset, int length) {
        if ((offset < 0) || (length < 0) || ((offset + length) > size)) {
            throw buildError(17, new StringBuffer().append("offset=").append(offset).append(" length=").append(length).append(" size=").append(size).toString());
        }
    }

    /**
     * Precondition: chainHead holds table's bucket array. The array doubles when the entry count
     * exceeds three quarters of capacity, so 13 entries in 16 buckets grow to 32. Entries are
     * relinked by the hash word at hashSlot of their key, because the mask widens by one bit.
     */
    private int growHash(int table, int hashSlot) {
        int used = readWordAt(table, 1);
        int capacity = sizeOf(chainHead);
        if (used > ((capacity * 3) / 4)) {
            int newCap = allocCell((capacity * 2), -1);
            // The new array is installed first; the old one stays reachable through chainHead
            // until relinking ends.
            writeSlot(table, 0, newCap);
            int[] oldPage = pageOf(chainHead);
            int[] newPage = pageOf(newCap);
            int oldOff = offsetOf(chainHead);
            int newOff = offsetOf(newCap);

            for (int b = 0; b < capacity; b++) {
                int next;

                for (int node = oldPage[oldOff + b]; node != 0; node = next) {
                    next = readWordAt(node, 1);
                    // Each node is detached before it is pushed onto its new bucket, so no old
                    // link survives.
                    writeSlot(node, 1, 0);

                    int slot = newOff + (readWordAt(readWordAt(node, 0), hashSlot) & ((capacity * 2) - 1));
                    int chained = newPage[slot];
                    if (chained != 0) {
                        writeSlot(node, 1, chained);
                    }
                    newPage[slot] = node;
                }
            }
            chainHead = newCap;
            capacity *= 2;
        }
        return capacity;
    }

    /**
     * Circular search for a null slot in objects, starting at slotCursor. On true, slotCursor
     * names the free slot, which addObjectRef relies on. A full pass without one returns false.
     */
    private boolean hasFreeSlot() {
        int start = slotCursor;

        do {
            if (objects[slotCursor] == null) {
                return true;
            }
            slotCursor++;
            if (slotCursor == objects.length) {
                slotCursor = 0;
            }
        } while (start != slotCursor);

        return false;
    }

    /**
     * Binary search; values must be sorted ascending.
     */
    private static boolean containsSorted(int value, int[] values) {
        int lo = 0;
        int hi = values.length;

        while (lo < hi) {
            int mid = (lo + hi) / 2;

            if (value == values[mid]) {
                return true;
            } else if (value < values[mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return false;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setLengthSlot(int slot) {
        lengthSlot = slot;
    }

    public void onPrepare() {
    }

    public void markRefs(int[] values, int start, int count) {
        while (count-- > 0) {
            markRef(values[start + count]);
        }
    }

    /**
     * Interface dispatch. The search walks back from the type's tag minus 3 by the distance stored
     * before each entry until it finds the interface id. Methods come in groups of five, so method
     * 7 reads the group pointer at index - 3 and takes its slot 2.
     */
    private int lookupRef(int ref, int interfaceId, int method) {
        int index;
        for (index = readWordAt(ref, -1) - 3; constTable[index] != interfaceId; index -= constTable[index - 1]) {
        }
        return constTable[constTable[index - (2 + (method / 5))] + (method % 5)];
    }

    public void setAccumulator(int accumulator) {
        this.accumulator = accumulator;
    }

    /**
     * Virtual method table: group pointers follow the type's entry, five methods per group. Index
     * 7 reads the pointer at type + 2 and takes slot 2.
     */
    private int readSlot(int ref, int index) {
        return constTable[constTable[readWordAt(ref, -1) + 1 + (index / 5)] + (index % 5)];
    }

    /**
     * Negative internal tags and tags beyond the table are never wrapper types.
     */
    private boolean isRefTag(int tag) {
        return (tag >= 0) && (tag < refTags.length) && refTags[tag];
    }

    public void loadEntry(int ref, int offset, int size, boolean z) {
        onStore(ref, offset, size);
        bufferBytes = getBufferAt(ref);
        bufferPos = lengthRefOf(ref) + offset;
    }

    public int getLengthSlot() {
        return lengthSlot;
    }

    public int getResultRef() {
        return resultRef;
    }

    public void setResultRef(int resultRef) {
        this.resultRef = resultRef;
    }

    public int readRef(int ref) {
        return readWordAt(ref, 0);
    }

    private int deref(int ref) {
        return (ref != 0) ? readWordAt(ref, 0) : 0;
    }

    /**
     * After the forwarding pass, word -2 of a movable cell holds its new address. Load-time
     * addresses map to themselves.
     */
    public int mapAddress(int addr) {
        return (addr >= wordLimit) ? readTag(addr - 2) : addr;
    }

    /**
     * ASCII letters only: 'Q' (81) becomes 'q' (113), and other code points are unchanged.
     */
    private int lowerCase(int c) {
        if ((c >= 65) && (c <= 90)) {
            return c + 32;
        }
        return c;
    }

    private boolean equalContent(int a, int b) {
        int headA = readWordAt(a, 0);
        int headB = readWordAt(b, 0);
        int len = lengthOf(headA);

        return (lengthOf(headB) == len) && equalRange(headA, headB, len);
    }

    public VirtualMachine(Callback callback) {
        locals = new int[1024];
        operandStack = new int[1024];
        callStack = new int[1024];
        preallocatedError = new RuntimeException();
        bytePages = new byte[16][];
        heap = new int[16][];
        markList = -1;
        scratch = new byte[16];
        objects = new Object[1024];
        gcCount = 0;
        finalizeCount = 0;
        ready = false;
        ephemeronList = -1;
        this.callback = callback;
    }

    public void reset() {
        bytePages = new byte[bytePages.length][];
        byteBase = 0;
        byteLimit = 0;
        heap = new int[heap.length][];
        wordLimit = 0;
        wordCursor = 0;
        objects = new Object[objects.length];
        locals = new int[locals.length];
        operandStack = new int[operandStack.length];
        callStack = new int[callStack.length];

        pc = -1;
    }

    public void load(InputStream stream, InputStream extra) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The stream must start with this magic number.
        if (in.readInt() != -516020660) {
            throw fatal("VM/bytecode mismatch");
        }
        staticCount = in.readUnsignedShort();
        int constIndex = in.readUnsignedShort();
        constStart = constIndex;
        int constCount = in.readUnsignedShort();
        int stringCount = in.readUnsignedShort();
        // constTable layout: the slots before constIndex stay zero, the int constants follow, then
        // one string cell per literal from stringBase.
        stringBase = constIndex + constCount;
        constTable = new int[stringBase + stringCount];
        while (constCount-- > 0) {
            constTable[constIndex++] = in.readInt();
        }
        // Tags are read below by fixed position, so the table needs at least 15 entries.
        header = new int[in.readUnsignedByte()];

        for (int i = 0; i < header.length; i++) {
            header[i] = in.readUnsignedShort();
        }
        entryOffset = header[0];
        initOffset = header[1];
        bufferOffset = header[6];
        flagsOffset = header[7];
        fieldTag = header[2];
        resultTag = header[9];
        sumTag = header[10];
        cacheTag = header[12];
        nullTag = header[13];
        stackTag = header[14];
        buildTagTable();
        entryPoints = new int[in.readUnsignedByte()];
        for (int i = 0; i < entryPoints.length; i++) {
            // 24-bit code offsets: one byte, then a short.
            entryPoints[i] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        }

        // Four ints per handler: start, exclusive end, caught type tag and handler address. End
        // and handler are stored relative to start.
        handlerTable = new int[in.readUnsignedShort() * 4];
        for (int i = 0; i < handlerTable.length; i += 4) {
            int readInt = in.readInt();
            handlerTable[i + 0] = readInt;
            handlerTable[i + 1] = readInt + in.readUnsignedShort();
            handlerTable[i + 2] = in.readUnsignedShort();
            handlerTable[i + 3] = readInt + in.readUnsignedShort();
        }

        if (flagSet("vm_exception")) {
            for (int i = 0; i < handlerTable.length; i += 4) {}
        }
        funcTable = new int[in.readUnsignedByte()];

        for (int i = 0; i < funcTable.length; i++) {
            funcTable[i] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        }
        // codeLimit is the total length of code, data and strings. It is used only for progress,
        // so 600 of 1000 bytes read reports 60.
        int codeLimit = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        codeEnd = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        int dataLength = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        code = new byte[codeEnd + dataLength];
        in.readFully(code, 0, code.length);
        callback.onProgress(code.length * 100 / codeLimit);

        // Both heaps start at page 1, so no cell or block has address 0.
        byteLimit = 16384;
        pageLimit = 4;
        growPages(1);
        wordCursor = 32768;
        relocHead = 4;
        markTable = allocCell(2, -2);
        nameTable = allocCell(2, -2);
        strTable = allocCell(2, -2);
        // Cells from here to the end of this page are the load-time cells that collect walks and
        // rewrites.
        markStart = wordCursor + 3;

        // A zero-length block shared by every empty byte sequence; rootRef is the string cell over
        // it.
        allocBlock(0);
        rootSlot = bufferRef;
        rootRef = allocCell(2, bufferOffset);
        // Load-time strings carry their own address as mark word. It is never zero, so they always
        // read as live and the intern table keeps them.
        writeTag(rootRef - 2, rootRef);
        writeTag(rootRef + 0, rootSlot);
        writeTag(rootRef + 1, 0);
        int stringIndex = stringBase;
        int pos = dataLength + codeEnd;

        while (pos < codeLimit) {
            int length = in.readUnsignedShort();
            int entry;
            // A zero length reuses rootRef instead of building a new cell.
            if (length == 0) {
                entry = rootRef;
            } else {
                allocBlock(length);
                in.readFully(bufferBytes, bufferPos, length);
                entry = allocCell(2, bufferOffset);
                writeTag(entry - 2, entry);
                writeTag(entry + 0, bufferRef);
                writeTag(entry + 1, hashAt(bufferRef, length));
            }
            constTable[stringIndex++] = entry;
            pos += 2 + length;
            callback.onProgress(pos * 100 / codeLimit);
        }
        bufferRef = 0;

        if (pageBytes(byteLimit) == null) {
            allocPage(byteLimit >>> 14);
        } else {
            // Cut the current page to its used bytes and give the rest of the page range a fresh
            // array, so the movable byte area starts at the next page boundary.
            growBytePage((byteLimit >>> 14), (byteLimit & 0x3fff));
            byteLimit = ((byteLimit >>> 14) + 1) << 14;
        }
        byteBase = byteLimit;
        pageLimit = (byteBase >>> 14) + 3;
        // Built before wordLimit is fixed, so this cell stays in the load-time area and never
        // moves.
        keyRef = allocCell(2, getTypeOf(23));
        callback.onCodeLoaded();
        // Same split for words. The load-time page is replaced by a copy cut to its used length,
        // and the full array, cleared over that prefix, becomes the first movable page at
        // wordLimit.
        int newPage = (wordCursor >>> 15) + 1;
        wordLimit = newPage << 15;
        heap[newPage] = heap[newPage - 1];
        heap[newPage - 1] = new int[wordCursor & 0x7fff];
        System.arraycopy(heap[newPage], 0, heap[newPage - 1], 0, wordCursor & 0x7fff);
        clearWords(wordLimit, wordCursor & 0x7fff);
        wordCursor = wordLimit;

        if (flagSet("vm_mem")) {
            int heapLive = 0;
            int heapLiveBelow = 0;

            for (int i = 0; i < heap.length; i++) {
                if (heap[i] != null) {
                    heapLive += heap[i].length;

                    if (i < (wordLimit >>> 15)) {
                        heapLiveBelow += heap[i].length;
                    }
                }
            }
            int byteLive = 0;
            int byteLiveBelow = 0;

            for (int i = 0; i < bytePages.length; i++) {
                if (bytePages[i] != null) {
                    byteLive += bytePages[i].length;

                    if (i < (byteBase >>> 14)) {
                        byteLiveBelow += bytePages[i].length;
                    }
                }
            }
        }
        // Bucket arrays are allocated after wordLimit is fixed, so they are movable and kept alive
        // through compactTable. 16 keeps capacity a power of two.
        writeSlot(markTable, 0, allocCell(16, -1));
        writeSlot(nameTable, 0, allocCell(16, -1));
        writeSlot(strTable, 0, allocCell(16, -1));

        // Literal strings enter the intern table, so later interning returns the same cells.
        for (int i = 0; i < stringCount; i++) {
            resultSlot = constTable[stringBase + i];
            internRef(nameTable, 1);
        }
        resultSlot = 0;
        // The preallocated out-of-memory error gets its message now, while memory is still
        // available.
        writeSlot(keyRef, 0, internString("Out of memory"));
        callback.onLoaded();
    }

    private int byteArrayData(int ref) {
        return readWordAt(ref, 1);
    }

    public void startCall() {
        invoke(0);
    }

    public void invoke(int index) {
        setFrame(0);
        execute(getClassEntry(index));
    }

    public void push(int ref) {
        locals[localTop++] = ref;
    }

    public void callEntry(int index) {
        enterFrame(0, getClassEntry(index));
    }

    public int allocWithType(int size, int typeIndex) {
        return allocCell(size, getTypeOf(typeIndex));
    }

    private void clearWords(int addr, int count) {
        Utf8Codec.clearInts(pageOf(addr), offsetOf(addr), count);
    }

    public void addString(String s) {
        appendRef(internString(s));
    }

    public Object getObject(int ref) {
        checkRef(ref);

        return objects[readWordAt(ref, 0)];
    }

    public long getLong(int ref) {
        checkRef(ref);

        return (((long) readWordAt(ref, 0)) << 32) | (readWordAt(ref, 1) & 0xffffffffL);
    }

    public void newIntArray(int length) {
        allocIntArray(length, length);
    }

    public int peek() {
        return locals[localTop - 1];
    }

    public int pop() {
        return locals[--localTop];
    }

    public void collect(int level) {
        collect(level, (int[]) null);
    }

    public int peekOperand() {
        return operandStack[stackTop - 1];
    }

    public int appendBytes(byte[] bs, int offset, int length) {
        prepareBytes(length);
        System.arraycopy(bs, offset, bufferBytes, bufferPos, length);

        return allocResult();
    }

    public int popOperand() {
        return operandStack[--stackTop];
    }

    public void pushOperand(int value) {
        operandStack[stackTop++] = value;
    }

    public void setFrame(int ref) {
        frameRef = ref;
    }

    public void noopHook(int entry) {
    }

    /**
     * Saves the caller's frame in five callStack words and enters the code at addr.
     */
    public void enterFrame(int ref, int addr) {
        isPinned((Object) null);
        // Leaves room for this frame and for the five words that debug tracing writes above the
        // top frame.
        if ((callDepth + 10) >= callStack.length) {
            throw buildError(24, "Stack overflow");
        }
        callStack[callDepth + 0] = frameRef;
        callStack[callDepth + 1] = localBase;
        callStack[callDepth + 2] = stackBase;
        callStack[callDepth + 3] = pc;
        callStack[callDepth + 4] = frameAddr;
        callDepth += 5;
        frameAddr = addr;
        localBase = localTop;
        stackBase = stackTop;
        // The frame header at addr is a flag byte, then one count byte for each set bit, in bit
        // order. Bits 0 and 1 pull that many already pushed ref and int arguments into the frame.
        // Bit 2 pushes zeroed ref locals. Bit 3 reserves int locals without clearing them.
        byte flags = code[addr];
        if (flags != 0) {
            if ((flags & 0x01) != 0) {
                localBase -= code[++addr];
            }
            if ((flags & 0x02) != 0) {
                stackBase -= code[++addr];
            }
            if ((flags & 0x04) != 0) {
                for (int n = code[++addr]; n > 0; n--) {
                    locals[localTop++] = 0;
                }
            }
            if ((flags & 0x08) != 0) {
                stackTop += code[++addr];
            }
            if ((stackTop >= operandStack.length) || (localTop >= locals.length)) {
                throw buildError(24, "Stack overflow");
            }
        }
        frameRef = ref;
        // pc stops on the last header byte; execute's pre-increment fetches the first instruction.
        pc = addr;

        // With tracing on, this records the caller's opcode address and this frame's first
        // instruction, and mirrors the new frame in the five words above the top.
        if (debugLines != null) {
            if (debugDepth >= 0) {
                debugLines[debugDepth] = lastPc;
            }
            debugLines[++debugDepth] = pc + 1;
            callStack[callDepth + 0] = frameRef;
            callStack[callDepth + 1] = localBase;
            callStack[callDepth + 2] = stackBase;
            callStack[callDepth + 4] = frameAddr;
        }
    }

    /**
     * Cutting both tops back to the bases discards the frame's arguments, locals and temporaries.
     * Callers push any result afterwards.
     */
    public void returnFromCall() {
        if (debugLines != null) {
            debugDepth--;
        }
        localTop = localBase;
        stackTop = stackBase;
        callDepth -= 5;
        frameAddr = callStack[callDepth + 4];
        pc = callStack[callDepth + 3];
        stackBase = callStack[callDepth + 2];
        localBase = callStack[callDepth + 1];
        frameRef = callStack[callDepth + 0];
    }

    /**
     * Builds an error cell in errorRef and returns the single preallocated exception for the
     * caller to throw. errorRef is a root, so the cell stays current while the message and trace
     * strings allocate.
     */
    private RuntimeException buildError(int type, String s) {
        errorRef = allocCell(2, getTypeOf(type));
        if (s != null) {
            accumulator = internString(s);
            writeSlot(errorRef, 0, accumulator);
            accumulator = 0;
        }

        if (debugLines != null && debugDepth >= 0) {
            debugLines[debugDepth] = pc;
            accumulator = internString(formatTrace(new StringBuffer(), flagSet("vm_local"), 0));
            writeSlot(errorRef, 1, accumulator);
            accumulator = 0;
        }
        return getError();
    }

    /**
     * Reserves a byte block of size bytes and leaves bufferRef, bufferBytes and bufferPos pointing
     * at its data for the caller to fill. A collection may run here, so any byte address held
     * outside the roots must be re-read afterwards.
     */
    private void ensureCapacity(int size) {
        // A block larger than a page gets a page of its own.
        if ((size + 6) > 0x4000) {
            callback.requestCollect();
            try {
                allocPageTail(size);
            } catch (Throwable e) {
                callback.releaseMemory(true);
                allocPageTail(size);
            }
            return;
        }
        byte[] page = null;

        for (int attempt = 0; attempt < 3; attempt++) {
            // Blocks never straddle pages. At offset 16300 a 100-byte block needs 106 bytes with
            // its header, so it moves to the next page start.
            if ((((byteLimit & 0x3fff) + 6) + size) > 0x4000) {
                byteLimit = ((byteLimit >>> 14) + 1) << 14;
            }
            page = bytePages[byteLimit >>> 14];

            if (page != null) {
                break;
            }
            if (attempt == 0) {
                callback.requestCollect();
            } else if (attempt == 1) {
                try {
                    allocPage(byteLimit >>> 14);
                    page = bytePages[byteLimit >>> 14];

                    break;
                } catch (Throwable e) {
                    callback.releaseMemory(true);
                }
            } else {
                allocPage(byteLimit >>> 14);
                page = bytePages[byteLimit >>> 14];

                break;
            }
        }
        int off = byteLimit & 0x3fff;
        // Header byte 2 marks the block as allocated, so the collector can tell a dead block from
        // the end of the page.
        page[off + 2] = 1;
        Utf8Codec.writeMedium(size, page, off + 3);
        bufferRef = byteLimit + 6;
        bufferBytes = page;
        bufferPos = off + 6;
        byteLimit = (bufferRef + size);
    }

    /**
     * Returns a cell with size words after its three-word header. A collection may run first and
     * move every other movable cell, so any reference not held in a root must be re-read after the
     * call.
     */
    private int allocCell(int size, int type) {
        // Larger than a page: the cell gets a page of exactly 3 + size words, and its address is
        // the page start plus 3.
        if ((size + 3) > 0x8000) {
            callback.requestCollect();
            int page;
            try {
                page = newPage(size);
            } catch (Throwable e) {
                callback.releaseMemory(true);
                page = newPage(size);
            }
            int[] pageArr = heap[page];
            pageArr[0] = size;
            pageArr[2] = type;

            if (referenceMap != null) {
                referenceMap.put(new Integer((page << 15) + 3), new Integer(infoSeq++));
            }
            return (page << 15) + 3;
        }
        int[] pageArr = null;

        // Retry ladder. First ask for a collection. Next try a new page, and on failure release
        // memory. Last allocate without catching, so an OutOfMemoryError reaches execute.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Cells never straddle pages. At offset 32760 a 10-word cell needs 13 words, so it
            // moves to the next page start.
            if ((((wordCursor & 0x7fff) + 3) + size) > 0x8000) {
                wordCursor = ((wordCursor >>> 15) + 1) << 15;
            }
            pageArr = heap[wordCursor >>> 15];

            if (pageArr != null) {
                break;
            }
            if (attempt == 0) {
                callback.requestCollect();
            } else if (attempt == 1) {
                try {
                    growPages(wordCursor >>> 15);
                    pageArr = heap[wordCursor >>> 15];

                    break;
                } catch (Throwable e) {
                    callback.releaseMemory(true);
                }
            } else {
                growPages(wordCursor >>> 15);
                pageArr = heap[wordCursor >>> 15];

                break;
            }
        }
        int ref = wordCursor + 3;
        int off = (wordCursor & 0x7fff) + 3;
        wordCursor = (ref + size);
        // Only size and tag are written. The mark word and fields rely on pages being zero past
        // wordCursor.
        pageArr[off - 3] = size;
        pageArr[off - 1] = type;

        if (referenceMap != null) {
            referenceMap.put(new Integer(ref), new Integer(infoSeq++));
        }
        return ref;
    }

    // Frame header: flag byte followed by optional argument and local counts.
    private int refArgCount(int addr) {
        return ((code[addr] & 0x01) == 0) ? 0 : (int) code[addr + 1];
    }

    private int intArgCount(int addr) {
        return ((code[addr] & 0x02) == 0) ? 0 : (int) code[addr + (code[addr] & 0x01) + 1];
    }

    private int refLocalCount(int addr) {
        // Each count byte is present only if its flag bit is set, so later counts shift. Flags
        // 0x0d put ref args at addr + 1, ref locals at addr + 2 and int locals at addr + 3.
        return ((code[addr] & 0x04) == 0) ? 0 : (int) code[addr + (code[addr] & 0x01) + (code[addr] >> 1 & 0x01) + 1];
    }

    private int intLocalCount(int addr) {
        return ((code[addr] & 0x08) == 0) ? 0 : (int) code[addr + (code[addr] & 0x01) + (code[addr] >> 1 & 0x01) + (code[addr] >> 2 & 0x01) + 1];
    }

    /**
     * Marks the reference fields of an ordinary object. Each node of its type's layout chain gives
     * a run of constTable[head - 2] words. The run starts at the offset stored at constTable[next
     * - 1], or at 0 for the last node.
     */
    private void fillChain(int ref, int head) {
        int next;
        for (; head != 0; head = next) {
            next = constTable[head + 0];
            markRefs(pageOf(ref), offsetOf(ref) + ((next != 0) ? constTable[next - 1] : 0), constTable[head - 2]);
        }
    }

    public void beginRefArray(int capacity) {
        resultRef = allocRefArray(capacity, 0);
    }

    public void setMetrics(int ref, int offset, int length, boolean z) {
        intBuffer = dataArrayFor(ref);
        outOffset = dataStart(ref);
    }

    public void onAlloc(int ref, int offset, int length) {
    }

    private RuntimeException getError() {
        return preallocatedError;
    }

    /**
     * Type 23 is out of memory and goes through handleOutOfMemory.
     */
    public void raiseError(int type, String s) {
        RuntimeException e;
        if (type == 23) {
            e = handleOutOfMemory();
        } else {
            e = buildError(type, s);
        }
        dispatchException(e);
    }

    public void setEntryMetrics(int ref, int offset, int length, boolean z) {
        onLoad(ref, offset, length);
        intBuffer = dataArrayOf(ref);
        outOffset = dataOffset(ref) + offset;
    }

    public void execSpecial(int id) {
        // With tracing on, a pseudo-frame with receiver 0 is pushed for the native call and
        // removed in finally.
        if (debugLines != null) {
            debugLines[debugDepth++] = lastPc;
            debugLines[debugDepth] = id;
            callDepth += 5;
            callStack[callDepth + 1] = localTop;
            callStack[callDepth + 2] = stackTop;
            callStack[callDepth + 4] = id;
            callStack[callDepth + 0] = 0;
        }
        try {
            // Per-id call counts, kept only when the table exists.
            if (callCounts != null) {
                Integer index = new Integer(id);
                Integer integer = (Integer) callCounts.get(index);
                if (integer == null) {
                    callCounts.put(index, new Integer(1));
                } else {
                    callCounts.put(index, new Integer(integer.intValue() + 1));
                }
            }
            // The ids listed here are built-in natives; any other id goes to the callback.
            switchLabel:
            switch (id) {
            case -42:
                checkCast(pop(), popOperand());

                return;

            case -41: {
                // Decodes part of a byte array into an interned string. Input of up to 16 bytes is
                // first copied to scratch, because internBytes allocates. Longer input keeps the
                // array rooted in resultRef across ensureCapacity.
                int length = popOperand();
                int offset = popOperand();
                resultRef = pop();
                checkBounds(readRef(resultRef), offset, length);
                if (!Utf8Codec.isValid(getBufferAt(resultRef), lengthRefOf(resultRef) + offset, length)) {
                    throw buildError(27, "");
                }
                if (length <= scratch.length) {
                    if (length > 0) {
                        System.arraycopy(getBufferAt(resultRef), lengthRefOf(resultRef) + offset, scratch, 0, length);
                    }
                    resultRef = 0;

                    internBytes(scratch, 0, length);
                } else {
                    ensureCapacity(length);
                    readBytesInto(byteArrayData(resultRef), offset, bufferBytes, bufferPos, length);
                    resultRef = 0;

                    flushPending();
                }
                push(resultSlot);
                resultSlot = 0;

                return;
            }
            case -40: {
                // Interns the UTF-8 encoding of one code point.
                int codePoint = popOperand();
                int read = Utf8Codec.sizeOf(codePoint);
                Utf8Codec.writeChar(codePoint, scratch, 0);

                internBytes(scratch, 0, read);
                push(resultSlot);
                resultSlot = 0;

                return;
            }
            case -39: {
                // Long to decimal text. Digits and sign are ASCII, so each char is one byte.
                String s = String.valueOf(getLong(pop()));
                int length = s.length();
                ensureCapacity(length);

                while (length-- > 0) {
                    bufferBytes[bufferPos + length] = (byte) s.charAt(length);
                }
                flushPending();
                push(resultSlot);
                resultSlot = 0;

                return;
            }
            case -38: {
                // Int decimal text has at most 11 chars and fits in scratch.
                String s = String.valueOf(popOperand());
                int length = s.length();

                for (int idx = 0; idx < length; idx++) {
                    scratch[idx] = (byte) s.charAt(idx);
                }
                internBytes(scratch, 0, length);
                push(resultSlot);
                resultSlot = 0;

                return;
            }
            case -37: {
                // Collects every second int slot, starting with the second: count 4 over [p, q, r,
                // s] stores q and s and pops all four.
                int count = popOperand();
                newIntArray(count / 2);

                for (int idx = stackTop - count + 1; idx < stackTop; idx += 2) {
                    intBuffer[outOffset++] = operandStack[idx];
                }
                stackTop -= count;
                push(takeResultU());

                return;
            }
            case -36: {
                // From the same layout this stores p and r, keeps the slots and pushes count back.
                int count = popOperand();
                newIntArray(count / 2);

                for (int idx = stackTop - count; idx < stackTop; idx += 2) {
                    intBuffer[outOffset++] = operandStack[idx];
                }
                pushOperand(count);
                push(takeResultU());

                return;
            }
            case -35: {
                int count = popOperand();
                // Allocates before popping, so the references to copy stay on the scanned ref
                // stack if a collection runs. The top reference is set aside, then every second
                // one below it is stored.
                int ref = allocTemp(count / 2);
                int value = pop();

                int[] arr = dataArrayOf(ref);
                int dataAt = dataOffset(ref);

                for (int idx = localTop - count + 1; idx < localTop; idx += 2) {
                    arr[dataAt++] = locals[idx];
                }
                localTop -= count;
                push(value);
                push(ref);

                return;
            }
            case -34: {
                int count = peekOperand();
                int ref = allocTemp(count / 2);
                int[] arr = dataArrayOf(ref);
                int dataAt = dataOffset(ref);

                for (int idx = localTop - count; idx < localTop; idx += 2) {
                    arr[dataAt++] = locals[idx];
                }
                push(ref);

                return;
            }
            case -33: {
                int count = popOperand();
                // Packs count int slots into a new byte array, keeping the low eight bits of each.
                prepareBytes(count);

                for (int idx = stackTop - count; idx < stackTop; idx++) {
                    bufferBytes[bufferPos++] = (byte) operandStack[idx];
                }
                stackTop -= count;
                push(allocResult());

                return;
            }
            case -32: {
                int length = popOperand();
                int destOffset = popOperand();
                int srcOffset = popOperand();
                int dest = pop();
                int src = pop();
                onStore(src, srcOffset, length);
                onStore(dest, destOffset, length);
                readBytesInto(byteArrayData(src), srcOffset, getBufferAt(dest), lengthRefOf(dest) + destOffset, length);

                return;
            }
            case -31:
                prepareBytes(popOperand());
                push(allocResult());

                return;

            case -30: {
                int ref = pop();
                byte value = (byte) popOperand();
                // The index is peeked for the hook, then popped for the store.
                onStore(ref, peekOperand(), 1);
                getBufferAt(ref)[lengthRefOf(ref) + popOperand()] = value;

                return;
            }
            case -29: {
                int ref = pop();
                int count = popOperand();
                // Sets a byte array's length. Within capacity the gap is cleared in place.
                // Otherwise the array stays rooted in resultRef while a block of max(count, 2 *
                // old length) is reserved, so growing length 10 to 11 reserves 20.
                int oldLen = readRef(ref);
                if (count <= lengthOf(byteArrayData(ref))) {
                    if (count < 0) {
                        throw buildError(17, null);
                    }
                    int inner = byteArrayData(ref);
                    Utf8Codec.clearBytes(pageBytes(inner), byteOffset(inner) + oldLen, count - oldLen);
                    writeSlot(ref, 0, count);

                    return;
                }
                resultRef = ref;
                ensureCapacity(Math.max(count, oldLen << 1));

                readBytesInto(byteArrayData(resultRef), 0, bufferBytes, bufferPos, oldLen);
                writeSlot(resultRef, 1, bufferRef);
                writeSlot(resultRef, 0, count);
                resultRef = 0;
                bufferRef = 0;

                return;
            }
            case -28: {
                int ref = pop();
                int value = popOperand();
                byte[] bs = getBufferAt(ref);
                int base = lengthRefOf(ref);
                int size = readRef(ref);

                for (int idx = 0; idx < size; idx++) {
                    if (bs[base + idx] == value) {
                        pushOperand(idx);

                        // Leaves through finally with the index pushed.
                        break switchLabel;
                    }
                }
                pushOperand(-1);

                return;
            }
            case -27: {
                int ref = pop();
                int index = popOperand();
                onStore(ref, index, 1);
                // Bytes read signed, so 0xff pushes -1.
                pushOperand(getBufferAt(ref)[lengthRefOf(ref) + index]);

                return;
            }
            case -26: {
                int count = popOperand();
                newIntArray(count);

                System.arraycopy(operandStack, stackTop - count, intBuffer, outOffset, count);
                stackTop -= count;
                push(takeResultU());

                return;
            }
            case -25:
            case -18: {
                int length = popOperand();
                int destOffset = popOperand();
                int srcOffset = popOperand();
                int dest = pop();
                int src = pop();

                // Both ranges are checked against word 0 of each array before any copy.
                checkBounds(readWordAt(src, 0), srcOffset, length);
                checkBounds(readWordAt(dest, 0), destOffset, length);
                copyWords(dataIndex(src), srcOffset, dataIndex(dest), destOffset, length);

                return;
            }
            case -24:
                newIntArray(popOperand());
                push(takeResultU());

                return;

            case -23: {
                int ref = pop();
                int value = popOperand();
                onAlloc(ref, peekOperand(), 1);
                dataArrayFor(ref)[dataStart(ref) + popOperand()] = value;

                return;
            }
            case -22:
                resize(pop(), popOperand(), true);
                push(takeResultU());

                return;

            case -21:
                pushOperand(indexOf(pop(), popOperand()));

                return;

            case -20: {
                int ref = pop();
                onAlloc(ref, peekOperand(), 1);
                pushOperand(dataArrayFor(ref)[dataStart(ref) + popOperand()]);

                return;
            }
            case -19: {
                int count = popOperand();
                // allocTemp runs first, for the same rooting reason as above.
                int ref = allocTemp(count);
                System.arraycopy(locals, localTop - count, dataArrayOf(ref), dataOffset(ref), count);
                localTop -= count;
                push(ref);

                return;
            }
            case -17:
                push(allocTemp(popOperand()));

                return;

            case -16: {
                int ref = pop();
                onLoad(ref, peekOperand(), 1);
                dataArrayOf(ref)[dataOffset(ref) + popOperand()] = pop();

                return;
            }
            case -15: {
                int ref = pop();
                int count = popOperand();
                int oldLen = readWord(ref);
                // Grows a ref array to max(count, 2 * old length) when capacity (size minus the
                // length word) is too small. resultRef keeps the old array reachable during the
                // allocation.
                if (count <= (sizeOf(ref) - 1)) {
                    if (count < 0) {
                        throw buildError(17, null);
                    }
                    Utf8Codec.clearInts(dataArrayOf(ref), dataOffset(ref) + oldLen, count - oldLen);
                    writeSlot(ref, 0, count);
                    push(ref);

                    return;
                }
                resultRef = ref;
                int newRef = allocRefArray(Math.max(count, oldLen << 1), count);

                copyWords(resultRef, 1, newRef, 1, oldLen);
                push(newRef);
                resultRef = 0;

                return;
            }
            case -14:
                pushOperand(indexOf(pop(), pop()));

                return;

            case -13: {
                int ref = pop();
                onLoad(ref, peekOperand(), 1);
                push(dataArrayOf(ref)[dataOffset(ref) + popOperand()]);

                return;
            }
            case -12:
                // Fills an error object: word 0 from the ref stack, word 1 the trace. phase roots
                // the object while the trace string allocates. Frames whose receiver is the error
                // itself are left out of the trace.
                phase = pop();

                writeSlot(phase, 0, pop());
                if (debugLines != null) {
                    int level = 1;
                    int idx = callDepth - 5;

                    while ((idx >= 0) && (callStack[idx + 0] == phase)) {
                        idx -= 5;
                        level++;
                    }
                    int trace = internString(formatTrace(new StringBuffer(), flagSet("vm_local"), level));
                    writeSlot(phase, 1, trace);
                }
                phase = 0;

                return;

            case -11: {
                int ref = pop();
                checkRef(ref);
                // Substring by code point index. argRef holds the string's byte address as a root.
                // The offset is taken relative to it before ensureCapacity, because the block may
                // move.
                argRef = readWordAt(ref, 0);

                int end = popOperand();
                int start = popOperand();

                // start < 0 or end < start raises error 20; running past the end raises error 25.
                if ((start >= 0) && (end >= start)) {
                    byte[] bs = pageBytes(argRef);
                    int r = byteOffset(argRef);
                    int limit = r + lengthOf(argRef);
                    int skip = end - start;

                    while (start-- > 0) {
                        if (r == limit) {
                            throw buildError(25, null);
                        }
                        r += Utf8Reader.sequenceLength(bs[r]);
                    }
                    int from = r;

                    while (skip-- > 0) {
                        if (r == limit) {
                            throw buildError(25, null);
                        }
                        r += Utf8Reader.sequenceLength(bs[r]);
                    }
                    int size = r - from;
                    int offset = from - byteOffset(argRef);

                    ensureCapacity(size);

                    readBytesInto(argRef, offset, bufferBytes, bufferPos, size);

                    flushPending();
                    push(resultSlot);
                    resultSlot = 0;
                    argRef = 0;

                    return;
                }
                throw buildError(20, null);
            }
            case -10: {
                int ref1 = pop();
                int ref2 = pop();
                checkRef(ref1);
                checkRef(ref2);

                int ignoreCase = popOperand();
                int start = popOperand();
                int headA = readWordAt(ref1, 0);
                int headB = readWordAt(ref2, 0);

                byte[] bsA = pageBytes(headA);
                byte[] bsB = pageBytes(headB);
                int offA = byteOffset(headA);
                int offB = byteOffset(headB);
                int lenB = lengthOf(headB);
                // Prefix test at code point position start; bytes are compared from the end
                // backwards.
                int width = 0;

                while (start-- > 0) {
                    width += Utf8Reader.sequenceLength(bsA[offA + width]);
                }

                if (lengthOf(headA) < (lenB + width)) {
                    pushOperand(0);

                    return;
                }
                if (ignoreCase == 0) {
                    do {
                        if (lenB-- <= 0) {
                            pushOperand(1);

                            return;
                        }
                    } while (bsA[offA + width + lenB] == bsB[offB + lenB]);
                    pushOperand(0);

                    return;
                }

                for (int pos = 0; pos < lenB; pos += Utf8Reader.sequenceLength(bsB[offB + pos])) {
                    if (lowerCase(Utf8Reader.readCodePoint(bsA, offA + width + pos)) != lowerCase(Utf8Reader.readCodePoint(bsB, offB + pos))) {
                        pushOperand(0);

                        return;
                    }
                }
                pushOperand(1);

                return;
            }
            case -9: {
                int ref = pop();
                checkRef(ref);
                int headRef = readWordAt(ref, 0);
                byte[] bs = pageBytes(headRef);
                int off = byteOffset(headRef);
                int len = lengthOf(headRef);
                int n = 0;

                // Code point count, stepping by each UTF-8 lead byte.
                for (int pos = 0; pos < len; pos += Utf8Reader.sequenceLength(bs[off + pos])) {
                    n++;
                }
                pushOperand(n);

                return;
            }
            case -8: {
                int ref = pop();
                checkRef(ref);
                int headRef = readWordAt(ref, 0);
                byte[] bs = pageBytes(headRef);
                int off = byteOffset(headRef);
                int len = lengthOf(headRef);
                int target = popOperand();
                int n = 0;
                int found = -1;

                // found is overwritten on every hit, so the last match wins.
                for (int pos = 0; pos < len; pos += Utf8Reader.sequenceLength(bs[off + pos])) {
                    if (Utf8Reader.readCodePoint(bs, off + pos) == target) {
                        found = n;
                    }
                    n++;
                }
                pushOperand(found);

                return;
            }
            case -7: {
                int ref = pop();
                checkRef(ref);
                int headRef = readWordAt(ref, 0);
                byte[] bs = pageBytes(headRef);
                int off = byteOffset(headRef);
                int len = lengthOf(headRef);
                int ignoreCase = popOperand();
                int from = popOperand();
                int ch = popOperand();
                int lowerCh = lowerCase(ch);
                int n = 0;

                // First match at or after code point index from; ignoreCase folds ASCII only.
                for (int pos = 0; pos < len; pos += Utf8Reader.sequenceLength(bs[off + pos])) {
                    if (n >= from) {
                        int cp = Utf8Reader.readCodePoint(bs, off + pos);

                        if ((cp == ch) || ((ignoreCase != 0) && (lowerCase(cp) == lowerCh))) {
                            pushOperand(n);

                            return;
                        }
                    }
                    n++;
                }
                pushOperand(-1);

                return;
            }
            case -6: {
                int ref1 = pop();
                int ref2 = pop();
                int caseFlag = popOperand();
                int start = popOperand();
                checkRef(ref1);
                checkRef(ref2);
                int headA = readWordAt(ref1, 0);
                int headB = readWordAt(ref2, 0);
                int lenB = lengthOf(headB);

                // An empty needle matches at start, even past the end of the text.
                if (lenB == 0) {
                    pushOperand(start);

                    return;
                }
                byte[] bsA = pageBytes(headA);
                byte[] bsB = pageBytes(headB);
                int offA = byteOffset(headA);
                int offB = byteOffset(headB);
                int lenA = lengthOf(headA);
                int bytePosA = 0;
                int charPos = 0;

                // The match position is pushed in code points, not bytes.
                while (bytePosA <= (lenA - lenB)) {
                    if (charPos >= start) {
                        int matched = 0;

                        if (caseFlag == 0) {
                            for (; (matched < lenB) && (bsA[(offA + bytePosA) + matched] == bsB[offB + matched]); matched++) {
                            }
                        } else {
                            for (; (matched < lenB) && (lowerCase(Utf8Reader.readCodePoint(bsA, (offA + bytePosA) + matched)) == lowerCase(Utf8Reader.readCodePoint(bsB, offB + matched))); matched += Utf8Reader.sequenceLength(bsA[(offA + bytePosA) + matched])) {
                            }
                        }

                        if (matched == lenB) {
                            pushOperand(charPos);

                            return;
                        }
                    }
                    bytePosA += Utf8Reader.sequenceLength(bsA[offA + bytePosA]);
                    charPos++;
                }
                pushOperand(-1);

                return;
            }
            case -5: {
                int ref = pop();
                checkRef(ref);
                // Copies a string's bytes into a new byte array; argRef roots the source across
                // ensureCapacity.
                argRef = readWordAt(ref, 0);

                int len = lengthOf(argRef);
                ensureCapacity(len);
                readBytesInto(argRef, 0, bufferBytes, bufferPos, len);

                argRef = 0;
                push(allocResult());

                return;
            }
            case -4: {
                int ref1 = pop();
                int ref2 = pop();
                checkRef(ref1);
                checkRef(ref2);
                int headA = readWordAt(ref1, 0);
                int headB = readWordAt(ref2, 0);
                int lenA = lengthOf(headA);
                int lenB = lengthOf(headB);

                // Suffix test, comparing backwards from the end of both.
                if (lenA < lenB) {
                    pushOperand(0);

                    return;
                }
                byte[] bsA = pageBytes(headA);
                byte[] bsB = pageBytes(headB);
                int offA = byteOffset(headA);
                int offB = byteOffset(headB);
                int idx = offA + (lenA - lenB);

                do {
                    if (lenB-- <= 0) {
                        pushOperand(1);

                        return;
                    }
                } while (bsA[idx + lenB] == bsB[offB + lenB]);

                pushOperand(0);

                return;
            }
            case -3: {
                int ref1 = pop();
                int ref2 = pop();
                checkRef(ref2);
                checkRef(ref1);
                // Concatenation with the top string's bytes first. Both sources stay rooted in
                // argRef and argRef2 while ensureCapacity may collect, and are read back from them
                // afterwards.
                argRef2 = readWordAt(ref1, 0);
                argRef = readWordAt(ref2, 0);

                int len = lengthOf(argRef);
                int len2 = lengthOf(argRef2);

                ensureCapacity(len + len2);
                readBytesInto(argRef2, 0, bufferBytes, bufferPos, len2);
                readBytesInto(argRef, 0, bufferBytes, bufferPos + len2, len);

                argRef = 0;
                argRef2 = 0;

                flushPending();
                push(resultSlot);
                resultSlot = 0;

                return;
            }
            case -2: {
                int ref1 = pop();
                int ref2 = pop();
                checkRef(ref1);
                checkRef(ref2);

                int caseFlag = popOperand();
                int headA = readWordAt(ref1, 0);
                int headB = readWordAt(ref2, 0);
                byte[] bsA = pageBytes(headA);
                byte[] bsB = pageBytes(headB);
                int offA = byteOffset(headA);
                int offB = byteOffset(headB);
                int lenA = lengthOf(headA);
                int lenB = lengthOf(headB);
                int posA = 0;
                int posB = 0;

                // Compares by code points. The first difference gives c1 - c2, ASCII-folded when
                // caseFlag is set. If the top string is longer the result is 1, if shorter -1,
                // else 0.
                while (posA < lenA) {
                    if (posB >= lenB) {
                        pushOperand(1);

                        return;
                    }
                    int c1 = Utf8Reader.readCodePoint(bsA, offA + posA);
                    int c2 = Utf8Reader.readCodePoint(bsB, offB + posB);

                    if ((c1 != c2) && ((caseFlag == 0) || (lowerCase(c1) != lowerCase(c2)))) {
                        if (caseFlag == 0) {
                            pushOperand(c1 - c2);

                            return;
                        }
                        pushOperand(lowerCase(c1) - lowerCase(c2));

                        return;
                    }
                    posA += Utf8Reader.sequenceLength(bsA[offA + posA]);
                    posB += Utf8Reader.sequenceLength(bsB[offB + posB]);
                }

                if (posB == lenB) {
                    pushOperand(0);

                    return;
                }
                pushOperand(-1);

                return;
            }
            case -1: {
                int ref = pop();
                checkRef(ref);
                int headRef = readWordAt(ref, 0);
                byte[] bs = pageBytes(headRef);
                int off = byteOffset(headRef);
                int len = lengthOf(headRef);
                int index = popOperand();
                int origIndex = index;

                // Code point at an index. Out of range raises error 25, whose message uses the
                // byte length.
                for (int pos = 0; (pos < len) && (index >= 0); pos += Utf8Reader.sequenceLength(bs[off + pos])) {
                    if (index-- <= 0) {
                        pushOperand(Utf8Reader.readCodePoint(bs, off + pos));

                        return;
                    }
                }
                throw buildError(25, new StringBuffer().append(origIndex).append(" max: ").append(len - 1).toString());
            }
            default:
                callback.invokeNative(id);

                return;
            }
        } finally {
            if (debugLines != null) {
                debugDepth--;
                callDepth -= 5;
            }
        }
    }

    public String formatTrace(StringBuffer sb, boolean withLocals, int level) {
        if (debugLines == null) {
            return "";
        }
        boolean init = false;
        if (sb == null) {
            sb = new StringBuffer();
            init = true;
        }
        boolean first = true;
        int idx = debugDepth - level;

        while (idx >= 0) {
            if (!init && !first) {
                sb.append('\n');
            }

            first = false;
            int ip = debugLines[idx];
            sb.append("    at ").append("unknown");

            sb.append(", ip=").append(ip);
            if (init) {
                sb.delete(0, sb.length());
            }
            idx--;
        }

        return init ? null : sb.toString();
    }

    /**
     * Interns len bytes into nameTable and leaves the string cell in resultSlot.
     */
    private void internBytes(byte[] bs, int offset, int len) {
        chainHead = readWordAt(nameTable, 0);

        int capacity = growHash(nameTable, 1);
        // Must produce the same value as hashAt, which uses the same function.
        int hash = hashBytes(bs, offset, len);
        int index = hash & (capacity - 1);

        for (int node = pageOf(chainHead)[offsetOf(chainHead) + index]; node != 0; node = readWordAt(node, 1)) {
            int candidate = readWordAt(node, 0);
            int candRef = readWordAt(candidate, 0);
            if (lengthOf(candRef) == len && regionEquals(pageBytes(candRef), byteOffset(candRef), bs, offset, len)) {
                resultSlot = candidate;
                chainHead = 0;

                return;
            }
        }
        // The word cell is allocated before the byte block, so nothing allocates between
        // ensureCapacity and filling bufferBytes. The bucket index stays valid because a
        // collection drops entries but never resizes the bucket array.
        resultSlot = allocCell(2, bufferOffset);
        ensureCapacity(len);

        if (len > 0) {
            System.arraycopy(bs, offset, bufferBytes, bufferPos, len);
        }
        writeTag(resultSlot + 0, bufferRef);
        bufferRef = 0;
        writeTag(resultSlot + 1, hash);
        // linkRef allocates only after the cell is complete; resultSlot keeps the cell reachable
        // meanwhile.
        linkRef(nameTable, index);
        chainHead = 0;
    }

    /**
     * Interns the pair (accumulator, target) in strTable, so binding the same receiver and target
     * twice gives the same cell. The target itself serves as the hash.
     */
    private void internPair(int target) {
        chainHead = readWordAt(strTable, 0);
        int index = target & (growHash(strTable, 1) - 1);

        for (int node = pageOf(chainHead)[offsetOf(chainHead) + index]; node != 0; node = readWordAt(node, 1)) {
            int candidate = readWordAt(node, 0);
            if (readWordAt(candidate, 0) == accumulator && readWordAt(candidate, 1) == target) {
                resultSlot = candidate;
                chainHead = 0;

                return;
            }
        }
        resultSlot = allocCell(2, flagsOffset);
        writeTag(resultSlot + 0, accumulator);
        writeTag(resultSlot + 1, target);
        linkRef(strTable, index);
        chainHead = 0;
    }

    /**
     * resultRef gets the new array, and intBuffer and outOffset point at element 0 for the caller
     * to fill before the next allocation.
     */
    private void allocIntArray(int capacity, int length) {
        resultRef = allocCell(1 + capacity, nullTag);
        writeSlot(resultRef, 0, length);
        intBuffer = dataArrayFor(resultRef);
        outOffset = dataStart(resultRef);
    }

    private int allocRefArray(int capacity, int length) {
        int ref = allocCell(1 + capacity, cacheTag);
        writeSlot(ref, 0, length);

        return ref;
    }

    private void copyWords(int src, int srcOffset, int dest, int destOffset, int length) {
        if (length > 0) {
            System.arraycopy(pageOf(src), offsetOf(src) + srcOffset, pageOf(dest), offsetOf(dest) + destOffset, length);
        }
    }

    /**
     * Reentrancy guard: if building the error runs out of memory again, the inner call returns at
     * once. Transient roots are dropped first to free what they hold, and keyRef, built at load,
     * is used if buildError fails.
     */
    private RuntimeException handleOutOfMemory() {
        if (inOutOfMemory) {
            return getError();
        }
        resetExceptionState();
        inOutOfMemory = true;
        try {
            buildError(23, "Out of memory");
        } catch (Throwable e) {
            e.printStackTrace();
            errorRef = keyRef;
        }
        inOutOfMemory = false;

        return getError();
    }

    // Unwinds frames until a handler matching the pending error is found.
    private void dispatchException(Throwable e) {
        // Clears the transient roots. err keeps the error only as a local, and nothing allocates
        // before it is pushed.
        int err = errorRef;
        resetExceptionState();
        int errTag = readWordAt(err, -1);

        while (true) {
            int idx = 0;
            while (idx < handlerTable.length) {
                // Entries covering pc are tested from the last of their run back to the first.
                // Each test walks the error's supertype chain through constTable until it reaches
                // 0.
                if ((handlerTable[idx + 0] <= pc) && (pc < handlerTable[idx + 1])) {
                    int start = idx;
                    do {
                        idx += 4;
                    } while ((idx < handlerTable.length) && (handlerTable[idx + 0] <= pc) && (pc < handlerTable[idx + 1]));

                    for (int h = idx - 4; h >= start; h -= 4) {
                        int tag = errTag;

                        do {
                            if (handlerTable[h + 2] == tag) {
                                // The handler runs with the frame's arguments and locals kept, all
                                // temporaries dropped, and only the error pushed.
                                localTop = localBase + refArgCount(frameAddr) + refLocalCount(frameAddr);
                                stackTop = stackBase + intArgCount(frameAddr) + intLocalCount(frameAddr);
                                push(err);
                                pc = handlerTable[h + 3];

                                return;
                            }
                            tag = constTable[tag];
                        } while (tag != 0);
                    }
                    continue;
                }
                // The scan stops at the first non-covering entry whose end is at or before pc, so
                // it relies on the table order.
                if (pc >= handlerTable[idx + 1]) {
                    break;
                }
                int start = idx;
                do {
                    idx += 4;
                } while ((idx < handlerTable.length) && (handlerTable[idx + 0] >= handlerTable[start + 0]));
            }
            // No frame has a handler. The error is left on the ref stack for the callback, and if
            // the callback throws, the VM stops.
            if (pc < 0) {
                int nameRef = readWordAt(err, 0);
                String s = (nameRef != 0) ? readString(nameRef) : null;
                int msgRef = readWordAt(err, 1);
                String msg = (msgRef != 0) ? readString(msgRef) : null;
                try {
                    push(err);
                    callback.onUncaughtException();

                    return;
                } catch (Throwable e1) {
                    throw fatal("Unhandled exception");
                }
            }
            // Retry in the caller, whose pc is the last operand byte of its call instruction.
            returnFromCall();
        }
    }

    /**
     * Interns a boxed int in markTable. The value is its own hash, so 100 with 16 buckets goes to
     * bucket 4.
     */
    private void storeTag(int value) {
        chainHead = readWordAt(markTable, 0);
        int index = value & (growHash(markTable, 0) - 1);

        for (int node = pageOf(chainHead)[offsetOf(chainHead) + index]; node != 0; node = readWordAt(node, 1)) {
            int candidate = readWordAt(node, 0);
            if (readWordAt(candidate, 0) == value) {
                resultSlot = candidate;
                chainHead = 0;

                return;
            }
        }
        resultSlot = allocCell(1, initOffset);
        writeTag(resultSlot + 0, value);
        linkRef(markTable, index);
        chainHead = 0;
    }

    /**
     * ensureHeapTable keeps the last slot empty, so the search below always stops.
     */
    private int newPage(int size) {
        ensureHeapTable();

        int page;
        for (page = relocHead; heap[page] != null; page++) {
        }
        heap[page] = new int[3 + size];

        return page;
    }

    /**
     * Walks the supertype chain in constTable; 0 ends it.
     */
    private boolean chainHas(int type, int target) {
        do {
            if (type == target) {
                return true;
            }
            type = constTable[type];
        } while (type != 0);

        return false;
    }

    public int getTypeOf(int index) {
        return header[index];
    }

    /**
     * Multiply-by-33 hash over signed bytes, last byte first: {1, 2} gives 2 * 33 + 1 = 67.
     */
    private int hashBytes(byte[] bs, int offset, int len) {
        int hash = 0;

        while (len-- > 0) {
            hash = hash * 33 + bs[offset + len];
        }
        return hash;
    }

    /**
     * refTags[t] is true when tag t is, or descends from, the type at header[8]. Those cells wrap
     * host objects held in objects.
     */
    private void buildTagTable() {
        int max = header[0];
        for (int idx = 1; idx < header.length; idx++) {
            if (header[idx] > max) {
                max = header[idx];
            }
        }
        refTags = new boolean[max + 1];
        int special = header[8];

        for (int idx = 0; idx < header.length; idx++) {
            int tag = header[idx];
            refTags[tag] = chainHas(tag, special);
        }
    }

    public int takeResultU() {
        int value = resultRef;
        resultRef = 0;

        return value;
    }

    /**
     * Stores o in a free objects slot and returns a cell whose word 0 is that slot; null maps to
     * 0. One collection is tried before raising out of memory.
     */
    public int addObjectRef(int typeIndex, int size, Object o) {
        if (o == null) {
            return 0;
        }
        if (!hasFreeSlot()) {
            callback.requestCollect();
            if (!hasFreeSlot()) {
                throw handleOutOfMemory();
            }
        }
        // allocCell may collect, but the slot found above stays free: o is not stored yet, and a
        // collection only clears slots.
        int ref = allocCell(size, header[typeIndex]);
        writeTag(ref + 0, slotCursor);
        objects[slotCursor] = o;

        return ref;
    }

    private int allocTemp(int length) {
        return allocRefArray(length, length);
    }

    /**
     * Appends value to the ref array in resultRef, growing it to 2 * len + 1 when full, so 4
     * elements in capacity 4 grow to 9. accumulator roots the value during the allocation.
     */
    public void appendRef(int value) {
        accumulator = value;
        int len = readWord(resultRef);

        if (len >= (sizeOf(resultRef) - 1)) {
            int grown = allocTemp((len << 1) + 1);
            copyWords(resultRef, 1, grown, 1, len);
            resultRef = grown;
        }
        dataArrayOf(resultRef)[dataOffset(resultRef) + len] = accumulator;
        writeSlot(resultRef, 0, len + 1);
        accumulator = 0;
    }

    /**
     * Turns the filled block in bufferRef into an interned string in resultSlot. On a duplicate
     * the new block is left unreferenced for the collector.
     */
    private void flushPending() {
        chainHead = readWordAt(nameTable, 0);
        int capacity = growHash(nameTable, 1);
        int len = lengthOf(bufferRef);
        int hash = hashAt(bufferRef, len);
        int index = hash & (capacity - 1);

        for (int node = pageOf(chainHead)[offsetOf(chainHead) + index]; node != 0; node = readWordAt(node, 1)) {
            int candidate = readWordAt(node, 0);
            int candRef = readWordAt(candidate, 0);
            if (lengthOf(candRef) == len && equalRange(candRef, bufferRef, len)) {
                resultSlot = candidate;
                chainHead = 0;
                bufferRef = 0;

                return;
            }
        }
        resultSlot = allocCell(2, bufferOffset);
        writeTag(resultSlot + 0, bufferRef);
        bufferRef = 0;
        writeTag(resultSlot + 1, hash);
        linkRef(nameTable, index);
        chainHead = 0;
    }

    public int flushResult() {
        int ref = allocCell(2, bufferOffset);
        writeSlot(ref, 0, bufferRef);
        writeSlot(ref, 1, hashAt(bufferRef, lengthOf(bufferRef)));
        resultSlot = ref;
        internRef(nameTable, 1);
        int res = resultSlot;
        resultSlot = 0;
        bufferRef = 0;

        return res;
    }

    /**
     * Wraps the block in bufferRef as a byte array: word 0 is its length, word 1 its address.
     * bufferRef stays a root during the allocation.
     */
    public int allocResult() {
        int ref = allocCell(2, stackTag);
        writeSlot(ref, 1, bufferRef);
        writeSlot(ref, 0, lengthOf(bufferRef));
        bufferRef = 0;

        return ref;
    }

    public void ensureHeap(int size) {
        ensureCapacity(size);
    }

    /**
     * The block is sized from the encoded length, so the per-char encoding fills it exactly.
     */
    public int internString(String s) {
        ensureCapacity(Utf8Codec.sizeOf(s));
        for (int idx = 0; idx < s.length(); idx++) {
            bufferPos += Utf8Codec.writeChar(s.charAt(idx), bufferBytes, bufferPos);
        }
        flushPending();
        int res = resultSlot;
        resultSlot = 0;

        return res;
    }

    public int internChars(char[] cs, int offset, int length) {
        ensureCapacity(Utf8Codec.sizeOf(cs, offset, length));
        for (int idx = 0; idx < length; idx++) {
            bufferPos += Utf8Codec.writeChar(cs[offset + idx], bufferBytes, bufferPos);
        }
        flushPending();
        int res = resultSlot;
        resultSlot = 0;

        return res;
    }

    public int internBytesResult(byte[] bs, int offset, int length) {
        internBytes(bs, offset, length);
        int res = resultSlot;
        resultSlot = 0;

        return res;
    }

    public int concatRef(byte[] bs, int offset, int length, byte[] bs1, int offset1, int length1) {
        ensureCapacity(length + length1);
        System.arraycopy(bs, offset, bufferBytes, bufferPos, length);
        System.arraycopy(bs1, offset1, bufferBytes, bufferPos + length, length1);
        flushPending();
        int res = resultSlot;
        resultSlot = 0;

        return res;
    }

    /**
     * Data length from the last three header bytes of a byte block.
     */
    private int lengthOf(int addr) {
        return Utf8Codec.readUnsignedMedium(pageBytes(addr - 3), (addr - 3) & 0x3fff);
    }

    public int writeLongRef(long l) {
        storeLong(l);
        int res = resultSlot;
        resultSlot = 0;

        return res;
    }

    public String readString(int ref) {
        checkRef(ref);

        int headRef = readWordAt(ref, 0);

        return Utf8Codec.readString(pageBytes(headRef - 2), (headRef - 2) & 0x3fff);
    }

    /**
     * Decodes the code point range [start, end) to a Java string.
     */
    public String readSubstring(int ref, int start, int end) {
        checkRef(ref);
        if ((start >= 0) && (end >= start)) {
            int headRef = readWordAt(ref, 0);
            byte[] bs = pageBytes(headRef);
            int r = byteOffset(headRef);
            int limit = r + lengthOf(headRef);
            int count = end - start;

            while (start-- > 0) {
                if (r == limit) {
                    throw buildError(25, null);
                }
                r += Utf8Reader.sequenceLength(bs[r]);
            }
            int from = r;

            while (count-- > 0) {
                if (r == limit) {
                    throw buildError(25, null);
                }
                r += Utf8Reader.sequenceLength(bs[r]);
            }

            return Utf8Codec.decode(bs, from, r);
        }
        throw buildError(20, null);
    }

    public void loadBuffer(int ref) {
        int headRef = readWordAt(ref, 0);
        bufferBytes = pageBytes(headRef);
        bufferPos = byteOffset(headRef);
    }

    private boolean equalRange(int a, int b, int length) {
        return regionEquals(pageBytes(a), byteOffset(a), pageBytes(b), byteOffset(b), length);
    }

    public int lengthRef(int ref) {
        return lengthOf(readWordAt(ref, 0));
    }

    /**
     * Wraps accumulator in a weak cell with a level of 0..99, where out-of-range levels become 0,
     * and leaves the cell in accumulator. Level 5 holds its target through collect(3) but not
     * through collect(5).
     */
    public void pushIndex(int level) {
        resultSlot = allocCell(2, resultTag);
        writeTag(resultSlot + 0, accumulator);
        writeTag(resultSlot + 1, ((level >= 0) && (level <= 99)) ? level : 0);
        accumulator = resultSlot;
        resultSlot = 0;
    }

    private void storeLong(long l) {
        resultSlot = allocCell(2, fieldTag);
        writeLong(l);
    }

    private int[] dataArrayOf(int ref) {
        return pageOf(ref);
    }

    private int[] dataArrayFor(int ref) {
        return pageOf(ref);
    }

    private int dataStart(int ref) {
        return offsetOf(ref) + 1;
    }

    private int lengthRefOf(int ref) {
        return byteOffset(readWordAt(ref, 1));
    }

    public int readWordAt(int ref, int index) {
        return readTag(ref + index);
    }

    private byte[] getBufferAt(int ref) {
        return pageBytes(readWordAt(ref, 1));
    }

    /**
     * Preconditions: chainHead holds the bucket array and resultSlot the key. The entry cell is
     * allocated before the bucket slot is read, so a collection cannot leave a stale address.
     */
    private void linkRef(int table, int bucket) {
        int entry = allocCell(2, -3);
        writeSlot(entry, 0, resultSlot);
        writeSlot(entry, 1, pageOf(chainHead)[offsetOf(chainHead) + bucket]);
        pageOf(chainHead)[offsetOf(chainHead) + bucket] = entry;
        writeSlot(table, 1, readWordAt(table, 1) + 1);
    }

    private int hashAt(int addr, int length) {
        return hashBytes(pageBytes(addr), byteOffset(addr), length);
    }

    public int[] copyInts(int ref, int offset, int length) {
        onAlloc(ref, offset, length);
        int[] is = new int[length];
        System.arraycopy(dataArrayFor(ref), dataStart(ref) + offset, is, 0, length);

        return is;
    }

    private void writeLong(long l) {
        writeTag(resultSlot + 0, (int) (l >> 32));
        writeTag(resultSlot + 1, (int) (l & 0xffffffffL));
    }

    private int dataOffset(int ref) {
        return offsetOf(ref) + 1;
    }

    private int dataIndex(int ref) {
        return ref + 1;
    }

    /**
     * Byte addresses from byteBase up are mapped through the forwarding field six bytes before the
     * data. The +6 turns the new block start into its data address.
     */
    private int translate(int addr) {
        if (addr >= byteBase) {
            return Utf8Codec.readUnsignedMedium(pageBytes(addr), byteOffset(addr) - 6) + 6;
        }
        return addr;
    }

    private int indexOf(int ref, int value) {
        int[] is = dataArrayOf(ref);
        int start = dataOffset(ref);
        int len = readWord(ref);

        for (int idx = 0; idx < len; idx++) {
            if (is[start + idx] == value) {
                return idx;
            }
        }
        return -1;
    }

    public int appendArray(byte[] arr) {
        if (arr == null) {
            return 0;
        }

        return appendBytes(arr, 0, arr.length);
    }

    public byte[] readBytes(int ref) {
        int len = readRef(ref);
        byte[] bs = new byte[len];
        readBytesInto(byteArrayData(ref), 0, bs, 0, len);

        return bs;
    }

    /**
     * Sets an int array's length, growing to max(length, 2 * old length) when capacity falls
     * short. With keep, the old array stays rooted in accumulator and its elements are copied. The
     * result is in resultRef.
     */
    public void resize(int array, int length, boolean keep) {
        int oldLen = blockLength(array);
        if (length <= (sizeOf(array) - 1)) {
            if (length < 0) {
                throw buildError(17, null);
            }
            intBuffer = dataArrayFor(array);
            outOffset = dataStart(array);
            Utf8Codec.clearInts(intBuffer, outOffset + oldLen, length - oldLen);
            writeSlot(array, 0, length);
            resultRef = array;
        } else {
            int max = Math.max(length, oldLen << 1);
            if (keep) {
                accumulator = array;
                allocIntArray(max, length);
                copyWords(accumulator, 1, resultRef, 1, oldLen);
                accumulator = 0;
            } else {
                allocIntArray(max, length);
            }
        }
    }

    public int blockLength(int ref) {
        return readWordAt(ref, 0);
    }

    /**
     * A zero size reuses the shared empty block instead of allocating.
     */
    public void prepareBytes(int size) {
        if (size == 0) {
            bufferRef = rootSlot;
            bufferBytes = pageBytes(bufferRef);
            bufferPos = byteOffset(bufferRef);
        } else {
            ensureCapacity(size);
        }
    }

    /**
     * Doubles the page table when index reaches the last slot, so the slot after index exists.
     */
    private void growPages(int index) {
        if (index >= (heap.length - 1)) {
            int[][] is = new int[heap.length * 2][];
            System.arraycopy(heap, 0, is, 0, heap.length);
            heap = is;
        }
        heap[index] = new int[0x8000];
    }

    private void ensureHeapTable() {
        if ((relocHead >= (heap.length - 1)) || (heap[heap.length - 1] != null)) {
            int[][] is = new int[heap.length * 2][];
            System.arraycopy(heap, 0, is, 0, heap.length);
            heap = is;
        }
    }

    private int readTag(int addr) {
        return pageOf(addr)[addr & 0x7fff];
    }

    private void clearPages(int index) {
        while (heap[index] != null) {
            heap[index++] = null;
        }
    }

    private int[] pageOf(int addr) {
        return heap[addr >>> 15];
    }

    private int offsetOf(int addr) {
        return addr & 0x7fff;
    }

    /**
     * Interfaces are checked first, then the supertype chain; null is an instance of nothing.
     */
    private boolean isInstance(int ref, int type) {
        if (ref != 0) {
            return isInChain(readWordAt(ref, -1), type);
        }
        return false;
    }

    private boolean isRefOf(int ref, int type) {
        if (ref != 0) {
            return readWordAt(ref, -1) == type;
        }
        return false;
    }

    private void writeTag(int addr, int value) {
        pageOf(addr)[addr & 0x7fff] = value;
    }

    public int sizeOf(int ref) {
        return readTag(ref - 3);
    }

    public void setConstant(int index, int value) {
        constTable[index] = value;
    }

    public void setStatic(int index, int value) {
        constTable[staticCount + index] = value;
    }

    public void writeEntry(int ref, int index, int value) {
        writeTag(ref + index, value);
    }

    public void writeField(int ref, int index, int value) {
        writeTag(ref + index, value);
    }

    public void writeSlot(int ref, int index, int value) {
        writeTag(ref + index, value);
    }

    private byte[] pageBytes(int addr) {
        return bytePages[addr >>> 14];
    }

    private int byteOffset(int addr) {
        return addr & 0x3fff;
    }

    private void writeByte(int addr, int value) {
        pageBytes(addr)[addr & 0x3fff] = (byte) value;
    }

    private void readBytesInto(int addr, int offset, byte[] bs, int destOffset, int length) {
        if (length > 0) {
            System.arraycopy(pageBytes(addr), byteOffset(addr) + offset, bs, destOffset, length);
        }
    }

    private boolean regionEquals(byte[] bs, int offset, byte[] bs1, int offset1, int length) {
        while (length-- > 0) {
            if (bs[offset + length] != bs1[offset1 + length]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load-time allocation. A block larger than a page gets an array of exactly its size at the
     * current position, after the current page is cut to its used length.
     */
    private void allocBlock(int size) {
        if ((size + 6) > 0x4000) {
            if (bytePages[byteLimit >>> 14] != null) {
                growBytePage((byteLimit >>> 14), (byteLimit & 0x3fff));
                byteLimit = ((byteLimit >>> 14) + 1) << 14;
            }
            bufferBytes = new byte[size + 6];
            bytePages[byteLimit >>> 14] = bufferBytes;
            Utf8Codec.writeMedium(size, bufferBytes, 3);
            bufferRef = byteLimit + 6;
            bufferPos = 6;
            byteLimit = ((byteLimit >>> 14) + 1) << 14;
            return;
        }
        if ((((byteLimit & 0x3fff) + 6) + size) > 0x4000) {
            growBytePage((byteLimit >>> 14), (byteLimit & 0x3fff));
            byteLimit = ((byteLimit >>> 14) + 1) << 14;
        }

        if (pageBytes(byteLimit) == null) {
            pageLimit++;
            ensureByteTable();

            bytePages[byteLimit >>> 14] = new byte[0x4000];
        }
        ensureCapacity(size);
    }

    /**
     * Large block: its own array of 6 + size bytes in the first empty slot from pageLimit. Its
     * data address is that slot's page start plus 6.
     */
    private void allocPageTail(int size) {
        ensureByteTable();

        int idx;
        for (idx = pageLimit; bytePages[idx] != null; idx++) {
        }

        bufferBytes = new byte[6 + size];
        bytePages[idx] = bufferBytes;
        Utf8Codec.writeMedium(size, bufferBytes, 3);
        bufferRef = (idx << 14) + 6;
        bufferPos = 6;
    }

    private void allocPage(int index) {
        ensureByteTable();
        bytePages[index] = new byte[0x4000];
    }

    /**
     * Cuts page index to its first length bytes and moves the full array, cleared, to index + 1.
     */
    private void growBytePage(int index, int length) {
        pageLimit++;
        ensureByteTable();
        bytePages[index + 1] = bytePages[index];
        bytePages[index] = new byte[length];
        System.arraycopy(bytePages[index + 1], 0, bytePages[index], 0, length);
        Utf8Codec.clearBytes(bytePages[index + 1], 0, 0x4000);
    }

    private void ensureByteTable() {
        if ((pageLimit >= (bytePages.length - 1)) || (bytePages[bytePages.length - 1] != null)) {
            byte[][] bs = new byte[bytePages.length * 2][];
            System.arraycopy(bytePages, 0, bs, 0, bytePages.length);
            bytePages = bs;
        }
    }

    private void clearBytePages(int index) {
        while (bytePages[index] != null) {
            bytePages[index++] = null;
        }
    }

    private void markRoots() {
        if (liveRoots != null) {
            while (markList >= 0) {
                int ref = markList;
                markList = readTag(markList - 2);
                // A cell listed in liveRoots is unmarked and not scanned when it leaves the queue.
                // It survives only if a later reference queues it again.
                if (containsSorted(ref, liveRoots)) {
                    writeTag(ref - 2, 0);
                    continue;
                }
                markNode(ref);
            }
        } else {
            while (markList >= 0) {
                int ref = markList;
                markList = readTag(markList - 2);
                markNode(ref);
            }
        }
    }

    /**
     * Queues an unqueued movable cell by linking it through its mark word. A nonzero mark word
     * means the cell is already queued or scanned. Load-time addresses are ignored.
     */
    public void markRef(int ref) {
        if (ref >= wordLimit) {
            if (readTag(ref - 2) != 0) {
                return;
            }
            writeTag(ref - 2, markList);
            markList = ref;
        }
    }

    /**
     * Tag -1 means every word is a reference. Tag -3 is a chain entry with a key and a next link.
     * cacheTag arrays are scanned only up to their used length; nullTag arrays hold ints and are
     * not scanned.
     */
    private void markNode(int ref) {
        int tag = readTag(ref - 1);
        if (tag == -1) {
            cleanCount++;
            dirtyCount += sizeOf(ref) - 1;
            markRefs(pageOf(ref), offsetOf(ref), sizeOf(ref));
        } else if (tag == -3) {
            markRef(readTag(ref + 0));
            markRef(readTag(ref + 1));
        } else {
            if (tag == cacheTag) {
                int size = readTag(ref + 0);
                dirtyCount += size;
                markRefs(pageOf(ref), offsetOf(ref) + 1, size);

                return;
            }
            if (tag == nullTag) {
                cleanCount += readTag(ref + 0);

                return;
            }
            // Byte arrays and strings keep their byte block alive by marking its header.
            if (tag == stackTag) {
                markSpecial(readTag(ref + 1));
            } else if (tag == bufferOffset) {
                markSpecial(readTag(ref + 0));
            } else if (tag == resultTag) {
                // A weak cell holds its target strongly only while gcLevel is below the cell's
                // level.
                if (gcLevel < readTag(ref + 1)) {
                    markRef(readTag(ref + 0));
                }
            } else if (tag == sumTag) {
                // Three-word cell: the target is kept alive once either of the other two words is
                // marked. While one of them is still unmarked, the cell waits on ephemeronList,
                // linked through its mark word, which stays nonzero.
                int target = readTag(ref + 0);
                if (target == 0) {
                    return;
                }
                int second = readTag(ref + 1);
                int third = readTag(ref + 2);

                if ((second != 0) && (readTag(second - 2) != 0)) {
                    markRef(target);
                    second = 0;
                }

                if ((third != 0) && (readTag(third - 2) != 0)) {
                    markRef(target);
                    third = 0;
                }

                if ((second != 0) || (third != 0)) {
                    writeTag(ref - 2, ephemeronList);
                    ephemeronList = ref;
                }
            } else {
                fillChain(ref, tag);
            }
        }
    }

    /**
     * Rewrites one cell's references through the forwarding words. Weak fields whose target was
     * not marked are zeroed instead.
     */
    private void relocateNode(int ref) {
        int tag = readTag(ref - 1);
        if (tag == -1) {
            fixRefs(pageOf(ref), offsetOf(ref), sizeOf(ref));
        } else if (tag == -3) {
            fixRef(ref + 0);
            fixRef(ref + 1);
        } else if (tag == cacheTag) {
            int size = readTag(ref + 0);
            fixRefs(pageOf(ref), offsetOf(ref) + 1, size);
        } else if (tag != nullTag) {
            if (tag == stackTag) {
                writeTag((ref + 1), translate(readTag(ref + 1)));
            } else if (tag == bufferOffset) {
                writeTag(ref + 0, translate(readTag(ref + 0)));
            } else if (tag == -2) {
                fixRef(ref + 0);
            } else if (tag == resultTag) {
                int target = readTag(ref + 0);

                if ((target != 0) && (readTag(target - 2) == 0)) {
                    writeTag(ref + 0, 0);
                } else {
                    fixRef(ref + 0);
                }
            } else if (tag == sumTag) {
                int target = readTag(ref + 0);
                int second = readTag(ref + 1);
                int third = readTag(ref + 2);

                if (second != 0) {
                    if (readTag(second - 2) == 0) {
                        writeTag(ref + 1, 0);
                        second = 0;
                    } else {
                        fixRef(ref + 1);
                    }
                }

                if (third != 0) {
                    if (readTag(third - 2) == 0) {
                        writeTag(ref + 2, 0);
                        third = 0;
                    } else {
                        fixRef(ref + 2);
                    }
                }

                if (target != 0) {
                    // The target is cleared only when both keys are gone and nothing else marked
                    // it.
                    if ((second == 0) && (third == 0) && (readTag(target - 2) == 0)) {
                        writeTag(ref + 0, 0);
                    } else {
                        fixRef(ref + 0);
                    }
                }
            } else {
                releaseChain(ref, tag);
            }
        }
    }

    /**
     * Interface list first: entries run back from the type's tag minus 3 by the stored distance
     * and stop at 0. The supertype chain comes after.
     */
    private boolean isInChain(int type, int target) {
        int tag;

        for (int idx = type - 3; (tag = constTable[idx]) != 0; idx -= constTable[idx - 1]) {
            if (tag == target) {
                return true;
            }
        }
        return chainHas(type, target);
    }

    /**
     * Sets header byte 0 of a movable byte block; the address points at the data, six bytes past
     * the header start.
     */
    private void markSpecial(int addr) {
        if (addr >= byteBase) {
            writeByte(addr - 6, 1);
        }
    }

    /**
     * Repeats over the waiting three-word cells until a round marks nothing new. A cell with a
     * live key marks its target and drains the queue, which may make other keys live. Cells with
     * no live key wait for the next round.
     */
    private void resolveAll() {
        while (ephemeronList >= 0) {
            int pending = ephemeronList;
            boolean progress = false;
            ephemeronList = -1;

            while (pending >= 0) {
                int node = pending;
                pending = readTag(node - 2);

                int target = readTag(node + 0);
                int second = readTag(node + 1);
                int third = readTag(node + 2);

                if ((second != 0) && (readTag(second - 2) == 0)) {
                    second = 0;
                }

                if ((third != 0) && (readTag(third - 2) == 0)) {
                    third = 0;
                }

                if ((second == 0) && (third == 0)) {
                    writeTag(node - 2, ephemeronList);
                    ephemeronList = node;
                    continue;
                }
                if (readTag(target - 2) == 0) {
                    markRef(target);
                    markRoots();
                    progress = true;
                }
            }

            if (!progress) {
                ephemeronList = -1;
                break;
            }
        }
    }

    // Drops hash table entries whose keys were not marked.
    private void compactTable(int table) {
        int target = readTag(table + 0);
        if (target != 0) {
            int count = readTag(table + 1);
            int[] is = pageOf(target);
            int pageOff = offsetOf(target);
            int size = sizeOf(target);

            while (--size >= 0) {
                int slotIdx = pageOff + size;
                int head = is[slotIdx];
                int[] cur = is;
                int next;
                for (; head != 0; head = next) {
                    int headKey = readTag(head + 0);
                    next = readTag(head + 1);

                    // Keep the entry and move the link position to its next field; otherwise
                    // splice it out through the current link.
                    if ((headKey != 0) && (readTag(headKey - 2) != 0)) {
                        int link = head + 1;
                        cur = pageOf(link);
                        slotIdx = offsetOf(link);
                    } else {
                        cur[slotIdx] = next;
                        count--;
                    }
                }
            }
            // The bucket array itself is queued, so the second drain keeps it and the surviving
            // entries.
            markRef(target);
            writeTag(table + 1, count);
        }
    }

    private void fixRef(int addr) {
        int ref = readTag(addr);
        if (ref >= wordLimit) {
            writeTag(addr, readTag(ref - 2));
        }
    }

    public void fixRefs(int[] is, int offset, int count) {
        while (count-- > 0) {
            int ref = is[offset + count];
            if (ref >= wordLimit) {
                is[offset + count] = readTag(ref - 2);
            }
        }
    }

    public boolean isPinned(Object o) {
        return false;
    }

    private boolean flagSet(String s) {
        return false;
    }

    /**
     * Always throws an Error, which execute's handlers let through. The return type lets callers
     * write throw fatal(...).
     */
    private RuntimeException fatal(String s) {
        throw new Error(s);
    }
}
