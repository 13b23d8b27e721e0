package oracle.opatchauto.core.binary;

/**
 * A binary patching session, created by OPatchAutoCore.initBinarySession().
 */
public class BinarySession {
}
