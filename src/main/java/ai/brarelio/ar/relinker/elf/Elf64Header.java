/*
 * Reads the fixed fields of a 64-bit ELF file header through an ElfParser and creates the section,
 * program-header and dynamic-entry readers that need them. The constructor fills the inherited
 * offsets and sizes once, and each factory method passes this header and the shared parser to a
 * new 64-bit reader.
 */
package ai.brarelio.ar.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Header extends Elf.Header {
    private final ElfParser parser;

    public Elf64Header(boolean bigEndian, ElfParser parser) throws IOException {
        this.bigEndian = bigEndian;
        this.parser = parser;
        // The 8-byte buffer follows the file's byte order. e_phoff at 32 and e_shoff at 40 are
        // 8-byte values in the 64-bit layout, so they use readLong, while the 2-byte sizes and
        // counts sit at 54, 56 and 58.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        if (bigEndian) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        parser.readHalf(buffer, (long) 16);
        this.phoff = parser.readLong(buffer, (long) 32);
        this.shoff = parser.readLong(buffer, (long) 40);
        this.phentsize = parser.readHalf(buffer, (long) 54);
        this.phnum = parser.readHalf(buffer, (long) 56);
        this.shentsize = parser.readHalf(buffer, (long) 58);
        parser.readHalf(buffer, (long) 60);
        parser.readHalf(buffer, (long) 62);
    }

    @Override
    public Elf.SectionHeader getSectionHeader(int n) throws IOException {
        return new Section64Header(this.parser, this, n);
    }

    @Override
    public Elf.ProgramHeader getProgramHeader(long n) throws IOException {
        return new Program64Header(this.parser, this, n);
    }

    @Override
    public Elf.DynamicStructure getDynamicStructure(long n, int n2) throws IOException {
        return new Dynamic64Structure(this.parser, this, n, n2);
    }
}
