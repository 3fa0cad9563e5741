package ai.brarelio.ar.relinker.elf;

/**
 * Only the info field of a section header is kept.
 */
public abstract class Elf$SectionHeader {
    public long info;
}
