/*
 * Reads the fixed fields of a 32-bit ELF file header through an ElfParser and creates the section,
 * program-header and dynamic-entry readers that need them. The constructor fills the inherited
 * offsets and sizes once, and each factory method passes this header and the shared parser to a
 * new 32-bit reader.
 */
package ai.brarelio.ar.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Header extends Elf.Header {
    private final ElfParser parser;

    public Elf32Header(boolean bigEndian, ElfParser parser) throws IOException {
        this.bigEndian = bigEndian;
        this.parser = parser;
        // The 4-byte buffer is set to the file's byte order so multi-byte fields decode as stored.
        // Offsets 28, 32, 42, 44 and 46 are e_phoff, e_shoff, e_phentsize, e_phnum and e_shentsize
        // in the 32-bit ELF layout.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        if (bigEndian) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        parser.readHalf(buffer, (long) 16);
        this.phoff = parser.readWord(buffer, (long) 28);
        this.shoff = parser.readWord(buffer, (long) 32);
        this.phentsize = parser.readHalf(buffer, (long) 42);
        this.phnum = parser.readHalf(buffer, (long) 44);
        this.shentsize = parser.readHalf(buffer, (long) 46);
        parser.readHalf(buffer, (long) 48);
        parser.readHalf(buffer, (long) 50);
    }

    @Override
    public Elf.SectionHeader getSectionHeader(int n) throws IOException {
        return new Section32Header(this.parser, this, n);
    }

    @Override
    public Elf.ProgramHeader getProgramHeader(long n) throws IOException {
        return new Program32Header(this.parser, this, n);
    }

    @Override
    public Elf.DynamicStructure getDynamicStructure(long n, int n2) throws IOException {
        return new Dynamic32Structure(this.parser, this, n, n2);
    }
}
