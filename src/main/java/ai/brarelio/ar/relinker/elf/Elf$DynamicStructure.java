package ai.brarelio.ar.relinker.elf;

/**
 * One entry of the dynamic section. tag identifies the kind of entry and val holds its value, both
 * as long so 32- and 64-bit files share one type.
 */
public abstract class Elf$DynamicStructure {
    public long tag;
    public long val;
}
