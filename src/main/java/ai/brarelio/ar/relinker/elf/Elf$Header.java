package ai.brarelio.ar.relinker.elf;

import java.io.IOException;

/**
 * Fields common to 32- and 64-bit ELF file headers. phoff and shoff are absolute file positions,
 * and bigEndian sets the byte order of every later read made through this header.
 */
public abstract class Elf$Header {
    public int shentsize;
    public int phentsize;
    public long shoff;
    public long phoff;
    public boolean bigEndian;
    public int phnum;

    public abstract Elf$SectionHeader getSectionHeader(int i) throws IOException;

    public abstract Elf$ProgramHeader getProgramHeader(long j) throws IOException;

    public abstract Elf$DynamicStructure getDynamicStructure(long offset, int n) throws IOException;
}
