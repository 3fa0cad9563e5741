/*
 * Reads one 64-bit ELF program header entry; the type stays a 4-byte word at 0, while offset,
 * virtual address and memory size are 8-byte values at 8, 16 and 40.
 */
package ai.brarelio.ar.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Program64Header extends Elf.ProgramHeader {
    public Program64Header(ElfParser parser, Elf.Header header, long index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        if (header.bigEndian) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        // For example, phoff 64, phentsize 56 and index 1 give an entry start of 64 + 56 = 120.
        long h = header.phoff + (header.phentsize * index);
        this.type = parser.readWord(buffer, h);
        this.offset = parser.readLong(buffer, h + 8);
        this.vaddr = parser.readLong(buffer, h + 16);
        this.memsz = parser.readLong(buffer, h + 40);
    }
}
