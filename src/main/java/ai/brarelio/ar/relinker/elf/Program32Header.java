/*
 * Reads one 32-bit ELF program header entry, taking its type, file offset, virtual address and
 * memory size from offsets 0, 4, 8 and 20 within the entry.
 */
package ai.brarelio.ar.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Program32Header extends Elf.ProgramHeader {
    public Program32Header(ElfParser parser, Elf.Header header, long index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        if (header.bigEndian) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        // The entry starts at the table offset plus index times entry size, e.g. phoff 52,
        // phentsize 32 and index 2 give 52 + 64 = 116.
        long h = header.phoff + (header.phentsize * index);
        this.type = parser.readWord(buffer, h);
        this.offset = parser.readWord(buffer, h + 4);
        this.vaddr = parser.readWord(buffer, h + 8);
        this.memsz = parser.readWord(buffer, h + 20);
    }
}
