package ai.brarelio.ar.relinker.elf;

import java.io.IOException;

/**
 * The parts of an ELF file, one nested type each: the file header, a program header, a section
 * header and an entry of the dynamic section.
 */
public interface Elf {
    /**
     * Fields common to 32- and 64-bit ELF file headers. phoff and shoff are absolute file positions,
     * and bigEndian sets the byte order of every later read made through this header.
     */
    abstract class Header {
        public int shentsize;
        public int phentsize;
        public long shoff;
        public long phoff;
        public boolean bigEndian;
        public int phnum;

        public abstract SectionHeader getSectionHeader(int i) throws IOException;

        public abstract ProgramHeader getProgramHeader(long j) throws IOException;

        public abstract DynamicStructure getDynamicStructure(long offset, int n) throws IOException;
    }

    /**
     * One segment entry from the program header table, held as long fields so 32- and 64-bit entries
     * share one type.
     */
    abstract class ProgramHeader {
        public long memsz;
        public long offset;
        public long type;
        public long vaddr;
    }

    /**
     * Only the info field of a section header is kept.
     */
    abstract class SectionHeader {
        public long info;
    }

    /**
     * One entry of the dynamic section. tag identifies the kind of entry and val holds its value, both
     * as long so 32- and 64-bit files share one type.
     */
    abstract class DynamicStructure {
        public long tag;
        public long val;
    }
}
