package ai.brarelio.ar.relinker.elf;

/**
 * One segment entry from the program header table, held as long fields so 32- and 64-bit entries
 * share one type.
 */
public abstract class Elf$ProgramHeader {
    public long memsz;
    public long offset;
    public long type;
    public long vaddr;
}
